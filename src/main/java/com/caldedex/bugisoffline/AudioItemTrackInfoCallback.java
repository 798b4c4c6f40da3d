package com.caldedex.bugisoffline;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    AudioItemTrackInfoCallback(AudioPlayerActivity activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.initProgressDialog();
        this.this$0.trackTitle = this.val$item.title;
        // With no info, artist, album and year are blanked so values from the previous track are
        // not shown.
        if (info != null) {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackYear = info.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // All track fields are set before showDialog(2), so the dialog shows this item's values.
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.val$item.path;
        this.this$0.showProgressDialogFields();
        this.this$0.trackInfoLoaded = true;
        this.this$0.showMetaData();
        this.this$0.showDialog(2);
    }
}
