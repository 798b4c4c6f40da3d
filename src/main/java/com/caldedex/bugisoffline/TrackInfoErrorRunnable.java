/*
 * Removes the activity's dialog 3 and shows a long toast saying track info could not be obtained;
 * the toast needs a UI-thread context.
 */
package com.caldedex.bugisoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final AudioPlayerActivity activity;

    TrackInfoErrorRunnable(AudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
