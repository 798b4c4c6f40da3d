/*
 * Robolectric tests that drive AudioCacheService against a ContentServer serving stub files.
 * Requests go through the cache's methods or through service intents built from the action prefix.
 * host.await hands back the intent of a broadcast with the given action, so assertions read the
 * extras each step produced. The tests cover downloading, refusal, cancelling, deleting, saving
 * and loading cache files, switching files mid-download, and eviction past the default capacity.
 */
package com.caldedex.bugisoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.caldedex.bugisoffline.CacheItem.Status;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE = "com.caldedex.bugisoffline.AudioCache.";
    private static final String EXTRA = "com.caldedex.bugisoffline.extra.";

    private final ContentServer server;
    /**
     * Every action a test awaits is in this list. PROGRESS is watched by its own receiver instead.
     */
    private final Host host = new Host(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
            CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED",
            CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", "com.caldedex.bugisoffline.FileDownloader.broadcast.CANCELLED",
            "com.caldedex.bugisoffline.AudioCacheLoader.broadcast.LOADED",
            "com.caldedex.bugisoffline.AudioCacheUpdater.broadcast.SAVED");

    /**
     * JUnit builds a new instance for each test, so every test gets its own server, which
     * closeServer shuts down afterwards.
     */
    public AudioCacheServiceTest() throws Exception {
        server = new ContentServer();
    }

    @After
    public void closeServer() {
        server.close();
    }

    /**
     * Sends one service intent whose action is the cache prefix plus the given action, carrying a
     * single extra under the extra prefix.
     */
    private void start(String action, String extra, String value) {
        host.app.startService(new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + extra, value));
    }

    /** Downloads the track and answers the path that DOWNLOADED gives. */
    private String download(String uri) {
        assertTrue(host.cache.downloadItem(uri));
        String path = host.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertTrue(new File(path).isFile());
        return path;
    }

    @Test
    public void downloadIntentFetchesIntoTheCacheThenAnswersAlreadyInCache() throws Exception {
        // What the foreground notification shows as each PROGRESS reaches the service.
        final List<Integer> progressShown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.caldedex.bugisoffline.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the notification at the moment each PROGRESS is delivered, so the list
                // records what was shown at each step and its last entry is the final progress.
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
                progressShown.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, progress);
        String uri = server.url("tone_a.wav");
        // With AUTOPLAY set, this intent is expected to fire once the file is ready; the check
        // below finds its play broadcast first among those the app sent.
        PendingIntent autoPlay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlay));

        assertEquals(uri, host.await(CACHE + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        Intent downloaded = host.await(CACHE + "broadcast.DOWNLOADED");
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        // The file sits directly in the cache directory and matches the stub byte for byte.
        assertEquals(host.cache.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/tone_a.wav").toPath()), Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.cache.isItemAvailable(uri));
        assertEquals(path, host.cache.getItemPath(uri));
        assertEquals(Integer.valueOf(1644), progressShown.get(progressShown.size() - 1));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached uri still returns true, answers ALREADY_IN_CACHE with the
        // same path and leaves the foreground stopped.
        assertTrue(host.cache.downloadItem(uri));
        assertEquals(path, host.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    public void refusedOrImpossibleDownloadsFail() {
        String page = server.url("page.html");
        // The request is accepted and fails later: the text/html response is refused by MIME type,
        // and the item is marked ERROR and not available.
        assertTrue(host.cache.downloadItem(page));
        String message = host.await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
        assertTrue(message, message.startsWith("Unacceptable MIME type text/html"));
        assertEquals(Status.ERROR, host.cache.getItem(page).status);
        assertFalse(host.cache.isItemAvailable(page));

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the request is refused at once, returning false, and the service
        // does not stay in the foreground.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(host.cache.downloadItem(server.url("tone_c.wav")));
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsItAndReleasesTheForeground() {
        String uri = server.url("slow.wav");
        // Cancelling needs the download still running, so the test waits for DOWNLOADING and
        // checks that the service is in the foreground first.
        assertTrue(host.cache.downloadItem(uri));
        host.await(CACHE + "broadcast.DOWNLOADING");
        assertFalse(shadowOf(host.cache).isForegroundStopped());
        host.cache.cancelDownload(uri);
        host.await("com.caldedex.bugisoffline.FileDownloader.broadcast.CANCELLED");
        assertEquals(Status.CANCELLED, host.cache.getItem(uri).status);
        assertTrue(shadowOf(host.cache).isForegroundStopped());
        // The item keeps its path after a cancel, but the partial file there is gone.
        assertFalse(new File(host.cache.getItemPath(uri)).exists());
    }

    @Test
    public void deleteIntentRemovesTheFile() {
        String uri = server.url("tone_a.wav");
        String path = download(uri);
        start("DELETE", "FROM_URI", uri);
        assertEquals(path, host.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(host.cache.isItemAvailable(uri));
    }

    /** A service started with startForegroundService went foreground on the cache's channel. */
    private void assertWentForeground(Class<?> service, int notificationId) {
        // Checks the last foreground notification of the service that host.service returns for
        // that class name, both its id and its channel.
        ShadowService shadow = shadowOf(host.service(service.getName()));
        assertEquals(notificationId, shadow.getLastForegroundNotificationId());
        assertEquals("audio_cache", shadow.getLastForegroundNotification().getChannelId());
    }

    @Test
    public void cacheFilesSaveLoadAndSwitch() {
        String a = server.url("tone_a.wav");
        String c = server.url("tone_c.wav");
        // Each file name keeps its own item map, and switchCache picks the one that later calls
        // read and write.
        host.cache.switchCache("first.cache");
        String pathA = download(a);
        start("SAVE_CACHE", "FILENAME", "");
        // The SAVED broadcast names the current cache, and AudioCacheSaver runs the save in the
        // foreground.
        assertEquals("first.cache", host.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertWentForeground(AudioCacheSaver.class, R.id.audio_cache_saver_notification);

        host.cache.switchCache("second.cache");
        assertFalse(host.cache.isCachedItem(a));
        download(c);
        // Forget the first file's map, as a new process would, so that it comes from its file.
        AudioCacheService.putCache("first.cache", null);
        // LOAD_CACHE rebuilds first.cache from its file. After it, each cache holds only the item
        // downloaded under it.
        start("LOAD_CACHE", "FILENAME", "first.cache");
        host.await("com.caldedex.bugisoffline.AudioCacheLoader.broadcast.LOADED");
        host.cache.switchCache("first.cache");
        assertTrue(host.cache.isItemAvailable(a));
        assertEquals(pathA, host.cache.getItemPath(a));
        assertFalse(host.cache.isCachedItem(c));
        host.cache.switchCache("second.cache");
        assertTrue(host.cache.isItemAvailable(c));
        assertFalse(host.cache.isCachedItem(a));

        start("LOAD_CACHE", "FILENAME", "missing.cache");
        assertEquals("", host.await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void loadCacheMergesAnotherFileOnce() {
        String a = server.url("tone_a.wav");
        host.cache.switchCache("old.cache");
        download(a);
        host.cache.switchCache("new.cache");
        // The test waits for the SAVED that follows the switch before checking that the new cache
        // lacks the earlier item.
        host.await(CACHE + "broadcast.SAVED");
        assertFalse(host.cache.isCachedItem(a));

        // loadCache merges old.cache's items into the current cache, so the tone becomes available
        // here.
        host.cache.loadCache("old.cache");
        host.await(CACHE + "broadcast.LOADED");
        assertTrue(host.cache.isItemAvailable(a));
        // Once host.run returns, the merged file no longer exists, and a second loadCache of the
        // same name starts no service.
        host.run();
        assertFalse(host.app.getFileStreamPath("old.cache").exists());
        host.cache.loadCache("old.cache");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadThatEndsAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        String uri = server.url("slow.wav");
        host.cache.switchCache("first.cache");
        assertTrue(host.cache.downloadItem(uri));
        host.await(CACHE + "broadcast.DOWNLOADING");
        // The switch happens while the download runs, so its result belongs to first.cache, not to
        // the cache now current.
        host.cache.switchCache("second.cache");
        Intent downloaded = host.await(CACHE + "broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        // AudioCacheUpdater writes the finished item into first.cache's file and runs in the
        // foreground.
        host.await("com.caldedex.bugisoffline.AudioCacheUpdater.broadcast.SAVED");
        assertWentForeground(AudioCacheUpdater.class, R.id.audio_cache_updater_notification);
        assertFalse(host.cache.isCachedItem(uri));
        // Reading first.cache straight from its file shows the item was recorded there.
        assertTrue(AudioCacheMap.load(host.app, "first.cache").isAvailable(uri));
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedFileIsDeleted() {
        String uri = server.url("tone_e.wav");
        String path = download(uri);
        // One real download plus one READY entry for each unit of default size leaves one item
        // more than the default size, so the least recently used item, the real download, is
        // evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            host.cache.setItemStatus("http://example.invalid/" + i, Status.READY);
        }
        // The eviction sends DELETED for that uri and removes both its file and its entry.
        assertEquals(uri, host.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(host.cache.isCachedItem(uri));
    }
}
