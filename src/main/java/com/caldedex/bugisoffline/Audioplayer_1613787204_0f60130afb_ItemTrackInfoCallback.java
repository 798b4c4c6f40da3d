/*
 * Fills the outer player's track fields from a fetched TrackInfo for one AudioItem, then shows the
 * fields and metadata and replaces dialog 3 with dialog 2.
 */
package com.caldedex.bugisoffline;

final class Audioplayer_1613787204_0f60130afb_ItemTrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1613787204_0f60130afb outer;
	final AudioItem item;
	
	Audioplayer_1613787204_0f60130afb_ItemTrackInfoCallback(Audioplayer_1613787204_0f60130afb par, AudioItem item) {
		outer = par;
		this.item = item;
	}
	
	@Override	
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.initProgressDialog();
		outer.trackTitle = item.title;
		// A null info leaves artist, album and genre as empty strings; title and description
		// always come from the item.
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackGenre = info.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.showProgressDialogFields();
		outer.trackInfoLoaded = true;
		outer.showMetaData();
		outer.showDialog(2);
	}
}
