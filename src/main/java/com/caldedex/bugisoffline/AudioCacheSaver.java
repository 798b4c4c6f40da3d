/*
 * Saves one registered offline audio cache on a worker thread and reports the outcome by local
 * broadcast. onHandleIntent first goes foreground. It then looks up the map by the FILENAME extra
 * with AudioCacheService.getCache and writes it with AudioCacheMap.save to the private file of the
 * same name. The broadcast carries the filename back with SAVED or ERROR.
 */
package com.caldedex.bugisoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's private file of that name and
 * answers AudioCacheSaver.broadcast.SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.caldedex.bugisoffline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go foreground, on AudioCacheService's channel.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getString(R.string.audio_manager_notification_channel)).build());
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // A filename with no registered map gives ERROR without touching the file, just as a
        // failed write does.
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.caldedex.bugisoffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
