/*
 * Loads one saved offline audio cache on a worker thread and reports the outcome by local
 * broadcast. onHandleIntent has AudioCacheMap.load parse the private file named by FILENAME,
 * registers the new map with AudioCacheService.putCache, and then broadcasts an action ending in
 * LOADED, FILE_NOT_FOUND or ERROR. The broadcast echoes the filename and the MERGE_AND_DELETE
 * flag, which this service only passes through to the receiver.
 */
package com.caldedex.bugisoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.putCache and answers AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or
 * ERROR, with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.caldedex.bugisoffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.caldedex.bugisoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // This catch comes before the IOException one because FileNotFoundException is a
            // subclass of it. A missing file gets its own result and is not logged, so the
            // receiver can tell "nothing saved yet" apart from a failed read.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.caldedex.bugisoffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag defaults to false when the start intent lacks it, so the broadcast always
        // carries a value.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
