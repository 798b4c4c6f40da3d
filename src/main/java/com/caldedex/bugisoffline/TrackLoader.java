/*
 * Waits for the audio cache's broadcast about one uri and turns the first one that settles it into
 * a single callback. start registers for four actions before asking the service to download. Every
 * branch that answers unregisters first, so later broadcasts can't call back again. Finished and
 * already-cached downloads are matched by FROM_URI, cancellations by FILE and STATUS, and errors
 * by the service's own record of the item.
 */
package com.caldedex.bugisoffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.caldedex.bugisoffline.CacheItem.Status;

/**
 * Gets a track's file into the offline audio cache through AudioCacheService and answers once:
 * onResult with the file's path, or onError with code -1 when the download can't start, -2 when
 * it is cancelled and -3 when it fails.
 */
public class TrackLoader extends BroadcastReceiver {

    public interface ResultCallback {
        void onResult(LoadResult result);

        void onError(String message, int code);
    }

    private static final String BROADCAST = "com.caldedex.bugisoffline.AudioCache.broadcast.";
    private static final String EXTRA = "com.caldedex.bugisoffline.extra.";

    private final Context context;
    private final AudioCacheService audioCache;
    private final String uri;
    private final ResultCallback callback;

    public TrackLoader(Context context, AudioCacheService audioCache, String uri, ResultCallback callback) {
        this.context = context;
        this.audioCache = audioCache;
        this.uri = uri;
        this.callback = callback;
    }

    public void start() {
        // Registering before downloadItem lets the receiver catch any broadcast the download
        // sends.
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // On a refused start, the receiver is dropped at once and the callback gets the string
        // resource as its message.
        if (!audioCache.downloadItem(uri)) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            callback.onError(context.getString(R.string.unable_to_get_track_info), -1);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The uri isn't checked here. An ERROR for another file is acted on only if this item's
        // status is also ERROR.
        if ((BROADCAST + "ERROR").equals(action)) {
            // The failed download's status was set before its ERROR went out.
            if (audioCache.getItem(uri).status == Status.ERROR) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                callback.onError(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), -3);
            }
        } else if ((BROADCAST + "STATUS_CHANGE").equals(action)) {
            // Other statuses for this uri are ignored, and the loader keeps waiting.
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE"))
                    && Status.CANCELLED.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                callback.onError(null, -2);
            }
        } else if (uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            callback.onResult(new LoadResult(intent.getStringExtra(EXTRA + "TO_PATH")));
        }
    }
}
