/*
 * Resets the activity's track details for one audio item without reading any tags: it removes
 * dialog 3, rebuilds the progress dialog, and fills it with the item's title and path.
 */
package com.caldedex.bugisoffline;

final class AudioItemRefreshRunnable implements Runnable {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AudioItemRefreshRunnable(AudioPlayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.initProgressDialog();
        this.activity.showMetaData();
        this.activity.trackTitle = this.item.title;
        // Artist, album, year and comment are blanked so that values from an earlier track do not
        // stay on screen.
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        this.activity.showProgressDialogFields();
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
