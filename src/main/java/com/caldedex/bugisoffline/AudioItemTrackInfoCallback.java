/*
 * Fills the activity's track-detail fields from a TrackInfo lookup for one audio item, then shows
 * the metadata and dialog 2. The title and path always come from the item itself, while artist,
 * album and year come from the lookup.
 */
package com.caldedex.bugisoffline;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AudioItemTrackInfoCallback(AudioPlayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.initProgressDialog();
        this.activity.trackTitle = this.item.title;
        // A null info means the lookup found nothing, so the fields are blanked instead of keeping
        // values from the previous track.
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        this.activity.showProgressDialogFields();
        this.activity.trackInfoLoaded = true;
        this.activity.showMetaData();
        this.activity.showDialog(2);
    }
}
