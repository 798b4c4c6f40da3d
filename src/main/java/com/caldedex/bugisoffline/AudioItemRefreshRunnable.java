package com.caldedex.bugisoffline;

final class AudioItemRefreshRunnable implements Runnable {
    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    AudioItemRefreshRunnable(AudioPlayerActivity activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Same flow as the track-info callback but with no metadata, so every field except title
        // and path is blanked.
        this.this$0.removeDialog(3);
        this.this$0.initProgressDialog();
        this.this$0.showMetaData();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        // Fields are filled before showDialog(2) so the dialog reads this item.
        this.this$0.trackPath = this.val$item.path;
        this.this$0.showProgressDialogFields();
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }
}
