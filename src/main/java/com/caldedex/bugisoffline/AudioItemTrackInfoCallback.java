package com.caldedex.bugisoffline;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    AudioItemTrackInfoCallback(AudioPlayerActivity activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void success(TrackInfo info) {
        this.this$0.removeDialog(3);
        AudioPlayerActivity.access$5300(this.this$0);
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
        AudioPlayerActivity.access$5100(this.this$0);
        this.this$0.showTrackInfo = true;
        AudioPlayerActivity.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
