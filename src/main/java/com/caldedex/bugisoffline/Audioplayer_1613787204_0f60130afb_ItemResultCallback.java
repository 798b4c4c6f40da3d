/*
 * Passes the track load result for one AudioItem to the outer player's handleLoadResult and
 * records the error text from some failures.
 */
package com.caldedex.bugisoffline;

final class Audioplayer_1613787204_0f60130afb_ItemResultCallback implements TrackLoader.ResultCallback {
	final Audioplayer_1613787204_0f60130afb outer;
	final AudioItem item;
	
	Audioplayer_1613787204_0f60130afb_ItemResultCallback(Audioplayer_1613787204_0f60130afb par, AudioItem item) {
		outer = par;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult result) {
		outer.handleLoadResult(item, result);
	}
	
	@Override
	public final void onError(String error, int status) {
		// Only statuses -3 and -1 store the message; other statuses leave lastErrorMessage
		// unchanged.
		switch (status) {
		case -3:
		case -1:
			outer.lastErrorMessage = error;
			break;
		}
	}
}
