package com.caldedex.bugisoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final AudioPlayerActivity this$0;

    TrackInfoErrorRunnable(AudioPlayerActivity activity) {
        this.this$0 = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
