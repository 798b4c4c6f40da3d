/*
 * Fills the outer player's track fields from the AudioItem alone, leaving artist, album, genre and
 * comment empty, then shows them and the metadata and replaces dialog 3 with dialog 2.
 */
package com.caldedex.bugisoffline;

final class Audioplayer_1613787204_0f60130afb_ItemTrackInfoRunnable implements Runnable {
	final Audioplayer_1613787204_0f60130afb outer;
	final AudioItem item;
	
	Audioplayer_1613787204_0f60130afb_ItemTrackInfoRunnable(Audioplayer_1613787204_0f60130afb par, AudioItem item) {
		outer = par;
		this.item = item;
	}
	
	@Override public final void run() {
		outer.removeDialog(3);
		outer.initProgressDialog();
		outer.showMetaData();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.showProgressDialogFields();
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
