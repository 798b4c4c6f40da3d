package com.caldedex.bugisoffline;

final class AudioItemResultCallback implements TrackLoader.ResultCallback {
    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    AudioItemResultCallback(AudioPlayerActivity activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.this$0.handleLoadResult(this.val$item, loadResult);
    }

    @Override
    public final void onError(String message, int extra) {
        // Only codes -3 and -1 keep the message in lastErrorMessage; any other code is ignored.
        if (extra == -3 || extra == -1) {
            this.this$0.lastErrorMessage = message;
        }
    }
}
