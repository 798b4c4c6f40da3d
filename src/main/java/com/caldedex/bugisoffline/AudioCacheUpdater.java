package com.caldedex.bugisoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.caldedex.bugisoffline.CacheItem.Status;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended after its cache file stopped being the current one:
 * AudioCacheUpdater.action.SET_DOWNLOADED marks KEY downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the file) and saves it. It answers
 * AudioCacheUpdater.broadcast.SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go foreground, on AudioCacheService's channel.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getString(R.string.audio_manager_notification_channel)).build());
        if (!"com.caldedex.bugisoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.caldedex.bugisoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.caldedex.bugisoffline.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setDownloadPath(key, intent.getStringExtra("com.caldedex.bugisoffline.extra.PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, Status.DOWNLOADED);
            cache.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.caldedex.bugisoffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
