/*
 * Passes a track loader's callbacks back to the activity for one audio item. Results go to
 * handleLoadResult with that item, and some errors store their message on the activity.
 */
package com.caldedex.bugisoffline;

final class AudioItemResultCallback implements TrackLoader.ResultCallback {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AudioItemResultCallback(AudioPlayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.activity.handleLoadResult(this.item, loadResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message; any other code is dropped and lastErrorMessage
        // keeps its previous value.
        if (code == -3 || code == -1) {
            this.activity.lastErrorMessage = message;
        }
    }
}
