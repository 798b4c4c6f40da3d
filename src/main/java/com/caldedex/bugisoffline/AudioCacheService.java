/*
 * Keeps an in-memory map of audio items for one named cache file at a time. It drives four helper
 * services through intents: FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater. Their local broadcasts come back through four inner receivers, which update
 * item status and resend results as AudioCache broadcasts. The static cacheMaps registry hands
 * AudioCacheMap instances between this service and those helpers by file name. Two counters govern
 * persistence: lastChangeTime against lastSaveTime decides whether a save is due, and
 * foregroundCount tracks started downloads, with the current map saved once it drops to zero.
 * onCreate must run before any broadcast is sent, because it sets up broadcastManager, the
 * notification channel and the receivers.
 */
package com.caldedex.bugisoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.caldedex.bugisoffline.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usable both as a started service, driven by onStartCommand actions, and as a bound service,
 * through the public final methods reached via the binder returned from onBind.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Registry shared by every instance and by the helper services, keyed by cache file name. It
     * stays null until the first putCache with a non-empty name, and getCache handles that case.
     * Being a ConcurrentHashMap, individual puts, gets and removes need no extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The capacity of every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Assigned in onCreate. statusListener, every notify method and every receiver dereference it,
     * so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Map for currentFilename. setCurrentCache and the loader receiver's merge branch replace it,
     * and onDestroy sets it to null, which is why the public accessors check for null first.
     */
    private AudioCacheMap cache;

    /**
     * An empty string means no file has been chosen yet; in that case switchCache adopts the first
     * file and merges this map into it.
     */
    private String currentFilename = "";

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set back to
     * null in onDestroy. The null guards let either method run again without registering twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the file whose plain, non-merge load is in flight. startLoader refuses a second
     * request for the same name until a loader result clears it, and onCreate resets it to an
     * empty string.
     */
    private String loadingFilename;
    // A save is only needed while the last change is newer than the last save.
    private long lastChangeTime;
    /**
     * Written only from saveStartTime when a SAVED broadcast matches savingFilename. Both times
     * start at 0, so no save is due until the first status change.
     */
    private long lastSaveTime;
    /**
     * Stamped just before a saver starts, so a change made while that save runs still counts as
     * newer than the save.
     */
    private long saveStartTime;
    /**
     * Name of the file being saved. startSaver ignores a request for this same name until a saver
     * result resets it to an empty string.
     */
    private String savingFilename;
    /**
     * A non-empty value is a load waiting on a save. Any saver result (saved, cancelled or error)
     * starts its loader and clears it, and startLoader also clears it when it loads that name.
     */
    private String pendingFilename = "";

    /**
     * Listens for FileDownloader broadcasts while the service exists.
     */
    private FileDownloaderReceiver downloaderReceiver;

    // Number of downloads holding the service in the foreground.
    private int foregroundCount;

    /**
     * Source URIs of downloads started or reported as downloading and not yet finished. It is
     * created lazily and set back to null as soon as it empties, so isPending treats null as
     * empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once on first use and then reused. Progress updates change its text and progress bar
     * before each build.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Obtained in onCreate; posts progress updates under the same id that startForeground used.
     */
    private NotificationManager notificationManager;

    /**
     * Optional outside listener that statusListener forwards to; when it is null the forwarding is
     * skipped.
     */
    private CacheListener.StatusListener listener;
    /**
     * Attached to every map that becomes current, so each status change both marks the cache as
     * changed and goes out as a STATUS_CHANGE broadcast.
     */
    private CacheListener.StatusListener statusListener;

    /**
     * The listeners are built before the first map, because the map's constructor takes the delete
     * listener.
     */
    public AudioCacheService() {
        this.deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleteResult(String filename, String path, boolean success) {
                // Relays a deletion result from the map as either a DELETED broadcast or an ERROR
                // broadcast that names the path.
                if (success) {
                    AudioCacheService.this.notifyDeleted(filename, path);
                } else {
                    AudioCacheService.this.notifyErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }

            }
        };
        // This first map gets only the delete listener; onCreate attaches statusListener to it.
        this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
        this.statusListener = new CacheListener.StatusListener() {
            @Override
            public void onStatusChanged(String filename, Status status) {
                // Any status change makes hasPendingChanges true, so the next conditional save
                // will write the map.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.caldedex.bugisoffline.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.caldedex.bugisoffline.extra.STATUS", status.name());
                intent.putExtra("com.caldedex.bugisoffline.extra.FILE", filename);
                // Broadcasts only within this app. This needs broadcastManager, so it fails if a
                // status changes before onCreate has run.
                AudioCacheService.this.broadcastManager.sendBroadcast(intent);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(filename, status);
                }

            }
        };
    }

    /**
     * Each started download adds one to the count. Calling startForeground again with the same id
     * replaces the notification instead of adding one, and the receivers call stopForeground(true)
     * only when the count falls back to zero.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.foregroundCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers cache under filename, or removes the entry when cache is null. A null or empty
     * name is ignored. For example, putCache("a", m) stores m, and putCache("a", null) later drops
     * it.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }

        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or for a name
     * that has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Persists a "notfound_<filename>" flag in the private "AudioCacheService" preferences, and
     * loadCache will not try to import a file so flagged. apply() writes asynchronously, so a
     * loadCache that follows immediately may still read the old value.
     */
    private static void setNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Publishes cache in the registry under filename before starting the saver, so the saver can
     * find it by name through getCache. Requests with an empty name, a null map, or the name
     * currently being saved are dropped.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFilename)) {
            Intent intentSaver = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            intentSaver.putExtra("com.caldedex.bugisoffline.extra.FILENAME", filename);
            this.savingFilename = filename;
            // Taken before the saver starts. Changes made after this moment therefore stay newer
            // than lastSaveTime once SAVED arrives.
            this.saveStartTime = System.currentTimeMillis();
            // On API 26 and later a service started this way must call startForeground itself soon
            // after it starts.
            ContextCompat.startForegroundService(this, intentSaver);
        }
    }

    /**
     * Makes filename current. If no map is registered for it, a fresh empty map is registered and
     * a loader is started; the loader's LOADED broadcast later calls back here with merge set to
     * true. If a map is registered, it gets this service's listeners and becomes current.
     */
    private void setCurrentCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
            this.cache.statusListener = this.statusListener;
            putCache(filename, this.cache);
            this.startLoader(filename);
        } else {
            cache.deleteListener = this.deleteListener;
            cache.statusListener = this.statusListener;
            // The identity check stops a map from being merged with itself. For example, if
            // interim map A is current and registered map B was just loaded, B.merge(A) runs and
            // then B becomes current.
            if (merge && this.cache != null && cache != this.cache) {
                cache.merge(this.cache);
            }

            this.cache = cache;
        }

        this.currentFilename = filename;
    }

    /**
     * Used when the last download leaves the foreground and in onDestroy. It saves only when some
     * status change is newer than the last successful save.
     */
    private void saveCurrentCache() {
        if (this.hasPendingChanges()) {
            this.startSaver(this.currentFilename, this.cache);
        }

    }

    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.bugisoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.bugisoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.bugisoffline.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, lastChangeTime 5000 and lastSaveTime 4000 gives true. Once SAVED copies a
     * saveStartTime of 5200 into lastSaveTime, it gives false until the next change.
     */
    private boolean hasPendingChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built on first use against the "audio_cache" channel that onCreate creates. Because it is
     * marked only-alert-once and ongoing, the frequent progress updates do not alert again and
     * cannot be swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Unlike saveCurrentCache, this does not check for pending changes; only startSaver's own
     * guards apply.
     */
    private void saveCache(String filename) {
        this.startSaver(filename, this.cache);
    }

    /**
     * Backed by an ArraySet, so a URI added by download() and again by a DOWNLOADING broadcast is
     * stored only once.
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(fromUri);
    }

    /**
     * Starts a plain load without the MERGE_AND_DELETE extra, so its LOADED result goes to the
     * branch for the current file. A repeat request for the name already loading is skipped.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intentLoader = new Intent(this, AudioCacheLoader.class);
            intentLoader.putExtra("com.caldedex.bugisoffline.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intentLoader);
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }

    }

    /**
     * This and the item setters below do nothing once onDestroy has set the cache to null.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(fromUri, progress);
        }

    }

    public final void setItemProgressState(String fromUri, int progress, Status status) {
        if (this.cache != null) {
            this.cache.setProgressState(fromUri, progress, status);
        }

    }

    public final void setItemStatus(String fromUri, Status status) {
        if (this.cache != null) {
            this.cache.setStatus(fromUri, status);
        }

    }

    /**
     * Also used by the updater receiver for downloads that belonged to a non-current file.
     */
    final void notifyDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.bugisoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.bugisoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.bugisoffline.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Assigned in the constructor before the first map is created. It is attached to each map made
     * current and removed in onDestroy.
     */
    private AudioCacheMap.DeleteListener deleteListener;

    public final void setItemFlag(String fromUri, boolean ready) {
        if (this.cache != null) {
            this.cache.setFlag(fromUri, ready);
        }

    }

    /**
     * Returns true when the URI is already pending, is cached with its file present, or has just
     * been queued. Returns false when there is no map, the URI is empty, or no network is
     * available. The pending check comes first, so a second request while a download is running
     * neither queues it again nor adds to the foreground count.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (this.isPending(fromUri)) {
            return true;
        } else {
            if (this.cache != null && fromUri != null && fromUri.length() > 0) {
                String path;
                // The cache entry is trusted only if its file still exists on disk; otherwise the
                // code falls through and downloads it again. With overwrite set, this shortcut is
                // skipped altogether.
                if (!overwrite && this.cache.isAvailable(fromUri)) {
                    path = this.cache.getPath(fromUri);
                    if ((new File(path)).exists()) {
                        this.cache.setStatus(fromUri, Status.READY);
                        this.notifyAlreadyInCache(fromUri, path);
                        return true;
                    }
                }

                if (NetworkUtil.isNetworkAvailable()) {
                    this.cache.setStatus(fromUri, Status.QUEUED);
                    (new File(this.cache.getDirectory())).mkdirs();
                    path = this.cache.createDownloadPath(fromUri);
                    // The path is stored in the map first, and the extra below reads it back
                    // through getPath.
                    this.cache.setDownloadPath(fromUri, path);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.caldedex.bugisoffline.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.caldedex.bugisoffline.extra.TO_PATH", this.cache.getPath(fromUri));
                    downloadIntent.putExtra("com.caldedex.bugisoffline.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.caldedex.bugisoffline.extra.AUTOPLAY", autoPlay);
                    // Tags the download with the file that is current now. The receiver compares
                    // this tag with the file that is current when each broadcast arrives, which
                    // tells it whether the download belongs to the map in memory.
                    downloadIntent.putExtra("com.caldedex.bugisoffline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    downloadIntent.putExtra("com.caldedex.bugisoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra("com.caldedex.bugisoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    downloadIntent.putExtra("com.caldedex.bugisoffline.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    // text/html is passed as the only entry of the downloader's list of
                    // unacceptable MIME types.
                    downloadIntent.putStringArrayListExtra("com.caldedex.bugisoffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    // The foreground notification goes up before the downloader starts. Each
                    // successful call adds exactly one to foregroundCount, which one later
                    // DOWNLOADED, CANCELLED or ERROR result takes away again.
                    this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                    this.startService(downloadIntent);
                    this.addPendingDownload(fromUri);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    final void notifyDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.bugisoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.bugisoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.bugisoffline.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no message.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.bugisoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.bugisoffline.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Imports another cache file into the current map. The loader runs with MERGE_AND_DELETE, so
     * its LOADED result merges that file's map into the current one and then deletes the file.
     * Files flagged by setNotFound and the current file itself are skipped. loadingFilename is not
     * set here, so more than one import can run at a time.
     */
    public final void loadCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(this.currentFilename)) {
                Intent intentLoader = new Intent(this, AudioCacheLoader.class);
                intentLoader.putExtra("com.caldedex.bugisoffline.extra.FILENAME", filename);
                intentLoader.putExtra("com.caldedex.bugisoffline.extra.MERGE_AND_DELETE", true);
                this.startService(intentLoader);
            }
        }

    }

    final void notifyErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.bugisoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.bugisoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.caldedex.bugisoffline.extra.FILE", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switching to the current name does nothing. When no file is current yet, the new file is
     * adopted and the unnamed map is merged into it. Otherwise the old map is registered under its
     * own name and saved before the switch. For example, going from "a" to "b" registers and saves
     * "a", then makes "b" current without merging.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    this.setCurrentCache(filename, true);
                    return;
                }
                putCache(this.currentFilename, this.cache);
                // Saves without checking for pending changes, because the old map stops being
                // current after this call.
                this.saveCache(this.currentFilename);
            }

            // Also reached when cache is null after onDestroy; that path creates and loads a fresh
            // map.
            this.setCurrentCache(filename, false);
        }

    }

    /**
     * Returns false for a null URI and when no downloads are pending, since the set is null then.
     */
    final boolean isPending(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Downloads without overwrite or autoplay, and reuses an existing cached file.
     */
    public final boolean downloadItem(String fromUri) {
        return this.download(fromUri, false, false, null);
    }

    /**
     * Sends a cancel only when the item is QUEUED or DOWNLOADING. The downloader's CANCELLED
     * broadcast then sets the status and releases the foreground count in FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            Status status = this.cache.getStatus(fromUri);
            if (status == Status.QUEUED || status == Status.DOWNLOADING) {
                Intent intent = new Intent("com.caldedex.bugisoffline.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.caldedex.bugisoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.caldedex.bugisoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.caldedex.bugisoffline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                this.startService(intent);
            }
        }

    }

    /**
     * The filename parameter is the item's key in the map. This returns true as soon as checks
     * pass and the delete is under way or already done, before any asynchronous delete has
     * finished. It returns false when there is no map, the key is empty, no network is available,
     * or the item is not available.
     */
    public final boolean deleteItem(final String filename) {
        if (this.cache != null && filename != null && filename.length() > 0 && NetworkUtil.isNetworkAvailable() && this.cache.isAvailable(filename)) {
            final String path = this.cache.getPath(filename);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    (new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                AudioCacheService.this.cache.setFlag(filename, false);
                                AudioCacheService.this.cache.setStatus(filename, Status.READY);
                                AudioCacheService.this.notifyDeleted(filename, path);
                            } else {
                                AudioCacheService.this.notifyErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }

                        }
                    })).execute(path);
                } else {
                    // The file has already gone, so the item is reset straight away and no DELETED
                    // broadcast is sent.
                    this.cache.setFlag(filename, false);
                    this.cache.setStatus(filename, Status.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getItem(String fromUri) {
        return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isCachedItem(String fromUri) {
        return this.cache != null ? this.cache.hasItem(fromUri) : false;
    }

    public final boolean isItemAvailable(String fromUri) {
        return this.cache != null ? this.cache.isAvailable(fromUri) : false;
    }

    public final String getItemPath(String fromUri) {
        return this.cache != null ? this.cache.getPath(fromUri) : "";
    }

    public final String getItemDownloadPath(String fromUri) {
        return this.cache != null ? this.cache.getDownloadPath(fromUri) : "";
    }

    /**
     * Sent both after a plain load of the current file and after a merge import.
     */
    final void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.bugisoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.bugisoffline.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the loader and saver receivers, so it does not say whether a load or a save was
     * cancelled.
     */
    final void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.bugisoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.bugisoffline.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    /**
     * Sets up everything the broadcast paths depend on, which is why it must run before the first
     * status change or broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. IMPORTANCE_LOW is silent, and VISIBILITY_SECRET hides
        // the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // A null map, or one equal to the AudioCacheMap.EMPTY instance, is replaced with a fresh
        // map.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
        }

        // The constructor's map has no status listener yet; it is attached here, once
        // broadcastManager exists for it to use.
        this.cache.statusListener = this.statusListener;
        // Covers every FileDownloader result. The receiver tells apart downloads for the current
        // file and those for other files.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caldedex.bugisoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.caldedex.bugisoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.caldedex.bugisoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.caldedex.bugisoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.caldedex.bugisoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caldedex.bugisoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.caldedex.bugisoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.caldedex.bugisoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Clears any stale save marker so the next startSaver is not refused.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caldedex.bugisoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.caldedex.bugisoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.caldedex.bugisoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.caldedex.bugisoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Clears any stale load marker so the next startLoader is not refused.
                this.loadingFilename = "";
            }
        }

        // Receives results from the updater, which records downloads that belong to a cache file
        // other than the current one.
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caldedex.bugisoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.caldedex.bugisoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.caldedex.bugisoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }

    }

    /**
     * Receivers are unregistered first, so no broadcast arrives during teardown. saveCurrentCache
     * then publishes the map in the static registry and hands it to the saver. Finally the
     * listeners are detached, because that map stays reachable from the registry after this
     * instance is gone.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveCurrentCache();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only ensures the service is running. SET_ITEM and unknown actions are ignored.
        if (!action.equals("com.caldedex.bugisoffline.AudioCache.action.START")) {
            String filename;
            if (action.equals("com.caldedex.bugisoffline.AudioCache.action.SAVE_CACHE")) {
                filename = intent.getStringExtra("com.caldedex.bugisoffline.extra.FILENAME");
                // When no FILENAME extra is given, the save falls back to the current file.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }

                // With ONLY_IF_CHANGED set and no change since the last successful save, no saver
                // is started. Without the extra, the save always goes ahead, subject to
                // startSaver's guards.
                boolean conditional = intent.getBooleanExtra("com.caldedex.bugisoffline.extra.ONLY_IF_CHANGED", false);
                if (!conditional || this.hasPendingChanges()) {
                    this.saveCache(filename);
                }
            } else {
                if (action.equals("com.caldedex.bugisoffline.AudioCache.action.LOAD_CACHE")) {
                    filename = intent.getStringExtra("com.caldedex.bugisoffline.extra.FILENAME");
                    if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                        filename = this.currentFilename;
                    }

                    // Loads the named file, or the current one when no name is given. It still
                    // goes through the guard against a duplicate load.
                    this.startLoader(filename);
                } else if (!action.equals("com.caldedex.bugisoffline.AudioCache.action.SET_ITEM")) {
                    if (action.equals("com.caldedex.bugisoffline.AudioCache.action.DOWNLOAD")) {
                        filename = intent.getStringExtra("com.caldedex.bugisoffline.extra.FROM_URI");
                        boolean overwrite = intent.getBooleanExtra("com.caldedex.bugisoffline.extra.OVERWRITE", false);
                        boolean autoPlay = intent.getBooleanExtra("com.caldedex.bugisoffline.extra.AUTOPLAY", false);
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.caldedex.bugisoffline.extra.AUTOPLAY_INTENT");
                        this.download(filename, overwrite, autoPlay, autoPlayIntent);
                    } else if (action.equals("com.caldedex.bugisoffline.AudioCache.action.DELETE")) {
                        filename = intent.getStringExtra("com.caldedex.bugisoffline.extra.FROM_URI");
                        this.deleteItem(filename);
                    }
                }
            }
        }

        // The system does not recreate the service after killing it unless intents are still
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Handles two kinds of load, told apart by the MERGE_AND_DELETE extra echoed back by the
     * loader. A merge load comes from loadCache and imports another file into the current map. A
     * plain load comes from startLoader and fills the map for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.caldedex.bugisoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.caldedex.bugisoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.bugisoffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file.
                        if (!filename.equals(AudioCacheService.this.currentFilename)) {
                            // Only merge loads for a file other than the current one reach this
                            // point, and nothing happens unless the loader registered a map under
                            // that name.
                            final AudioCacheService me = AudioCacheService.this;
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = me.deleteListener;
                                cache.statusListener = me.statusListener;
                                // The loaded map is merged with the current one, then takes its
                                // place as current. It is registered under currentFilename, so the
                                // current file keeps its name but now holds the merged contents.
                                if (cache != me.cache && me.cache != null) {
                                    cache.merge(me.cache);
                                }

                                me.cache = cache;
                                AudioCacheService.putCache(me.currentFilename, me.cache);

                                // Resolves the imported name in the app's private files directory.
                                // The delete runs asynchronously and its result is ignored.
                                File fileToDelete = me.getFileStreamPath(filename);
                                final String path = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    (new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    })).execute(path);
                                }

                                // Flags the imported file so loadCache will not import it again,
                                // and removes its registry entry so only the current name maps to
                                // the merged map.
                                AudioCacheService.setNotFound(me, filename);
                                AudioCacheService.putCache(filename, null);
                                // Marks the merge as an unsaved change, so the next conditional
                                // save writes it to the current file.
                                me.lastChangeTime = System.currentTimeMillis();
                                me.notifyLoaded(filename);
                            }
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // A plain load of the current file. setCurrentCache picks up the map
                        // registered under this name and merges the interim map used during the
                        // load into it.
                        AudioCacheService.this.setCurrentCache(filename, true);

                        if (filename.equals(AudioCacheService.this.pendingFilename)) {
                            AudioCacheService.this.pendingFilename = "";
                        }

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.notifyLoaded(filename);
                        // Cleared last, so after this a startLoader for the same name is accepted
                        // again.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.caldedex.bugisoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.caldedex.bugisoffline.extra.FILENAME");
                // Results for any file other than the tracked load are ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.notifyCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else {
                boolean mergeAndDelete;
                if ("com.caldedex.bugisoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    filename = intent.getStringExtra("com.caldedex.bugisoffline.extra.FILENAME");
                    mergeAndDelete = intent.getBooleanExtra("com.caldedex.bugisoffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A missing import source is remembered, so loadCache will not request it
                        // again. No error is broadcast for it.
                        AudioCacheService.setNotFound(AudioCacheService.this, filename);
                    } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.notifyError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                } else if ("com.caldedex.bugisoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    filename = intent.getStringExtra("com.caldedex.bugisoffline.extra.FILENAME");
                    mergeAndDelete = intent.getBooleanExtra("com.caldedex.bugisoffline.extra.MERGE_AND_DELETE", false);
                    // Errors during merge imports are ignored; only a failed plain load of the
                    // tracked file is reported.
                    if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.notifyError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Only results whose FILENAME matches savingFilename are acted on. Each of the three outcomes
     * clears the save marker and starts any deferred load in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.caldedex.bugisoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.caldedex.bugisoffline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Only a successful save advances lastSaveTime, to when it started, so changes
                    // made while it ran stay pending. After CANCELLED or ERROR, hasPendingChanges
                    // stays true, so the next conditional save retries.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.caldedex.bugisoffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.caldedex.bugisoffline.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    // Starts any load that was deferred behind this save, then clears it.
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.caldedex.bugisoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.caldedex.bugisoffline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes stay pending.
                    AudioCacheService.this.notifyCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.caldedex.bugisoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.caldedex.bugisoffline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A failed save leaves lastSaveTime unchanged, so the next conditional save
                    // tries again.
                    AudioCacheService.this.notifyError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Maps downloader broadcasts onto the current map. A broadcast counts when its
     * AUDIO_CACHE_FILENAME tag equals the current file, or when the current map already has the
     * URI. The foreground count is released only for downloads that were current or still pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.caldedex.bugisoffline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFilename = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFilename);
            String fromUri;
            String toPath;
            String path;
            if ("com.caldedex.bugisoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.caldedex.bugisoffline.extra.FROM_URI");
                // Marks the item DOWNLOADING and adds it to the pending set, because a download
                // can report here even when download() did not queue it.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || AudioCacheService.this.cache.hasItem(fromUri))) {
                    toPath = intent.getStringExtra("com.caldedex.bugisoffline.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri, Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.caldedex.bugisoffline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.caldedex.bugisoffline.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.caldedex.bugisoffline.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // Checked as its own if statement after the DOWNLOADING branch; the two actions never
            // match the same broadcast.
            if ("com.caldedex.bugisoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.caldedex.bugisoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || AudioCacheService.this.cache.hasItem(fromUri)) {
                        toPath = intent.getStringExtra("com.caldedex.bugisoffline.extra.TO_PATH");
                        // The flag is set before the status, so listeners reacting to DOWNLOADED
                        // already see the item flagged.
                        AudioCacheService.this.cache.setFlag(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.caldedex.bugisoffline.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.caldedex.bugisoffline.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // caught, so autoplay is skipped and the download still
                                    // completes.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Worked out before the URI is removed from the pending set, because
                        // isPending would be false afterwards.
                        boolean releaseForeground = isCurrentFilename || AudioCacheService.this.isPending(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.notifyDownloaded(fromUri, toPath);
                        if (releaseForeground) {
                            --AudioCacheService.this.foregroundCount;
                            // The count is held at zero, so an extra result cannot push it
                            // negative. At zero, any pending changes are saved before the
                            // foreground notification is removed.
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    if (!isCurrentFilename) {
                        // The download belongs to another cache file, so hand it to the updater.
                        toPath = intent.getStringExtra("com.caldedex.bugisoffline.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent intentUpdater = new Intent("com.caldedex.bugisoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra from the downloader broadcast, including
                                // AUTOPLAY and AUTOPLAY_INTENT, so the updater's SAVED result can
                                // carry them back. The three puts that follow then set the target
                                // file, key and path explicitly.
                                intentUpdater.putExtras(intent.getExtras());
                            }

                            intentUpdater.putExtra("com.caldedex.bugisoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            intentUpdater.putExtra("com.caldedex.bugisoffline.extra.KEY", fromUri);
                            intentUpdater.putExtra("com.caldedex.bugisoffline.extra.PATH", toPath);
                            // The updater records the download in the other file, and its result
                            // returns through AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, intentUpdater);
                        }
                    }
                }
            } else if ("com.caldedex.bugisoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.caldedex.bugisoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || AudioCacheService.this.cache.hasItem(fromUri))) {
                    // Missing byte counts default to 0.
                    long progressBytes = intent.getLongExtra("com.caldedex.bugisoffline.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.caldedex.bugisoffline.extra.TOTAL_BYTES", 0L);
                    toPath = intent.getStringExtra("com.caldedex.bugisoffline.extra.TO_PATH");
                    path = "";
                    if (toPath != null) {
                        // Only the file name is shown in the notification: "/x/y/song.mp3" becomes
                        // "song.mp3". A path with no separator is shown whole.
                        int sepIndex = toPath.lastIndexOf('/');
                        if (sepIndex < 0) {
                            sepIndex = toPath.lastIndexOf('\\');
                        }

                        path = sepIndex >= 0 ? toPath.substring(sepIndex + 1) : toPath;
                    }

                    // A determinate bar of progressBytes out of totalBytes, with the file name as
                    // text. Both counts are cast to int.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(path).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Posting under the foreground id updates the notification that
                    // startForegroundNotification showed, in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else {
                if ("com.caldedex.bugisoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    fromUri = intent.getStringExtra("com.caldedex.bugisoffline.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || AudioCacheService.this.cache.hasItem(fromUri))) {
                        // Cancelled and failed downloads release the foreground count the same way
                        // a finished one does, without the DOWNLOADED broadcast.
                        AudioCacheService.this.cache.setStatus(fromUri, Status.CANCELLED);
                        if (isCurrentFilename || AudioCacheService.this.isPending(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.foregroundCount;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                } else if ("com.caldedex.bugisoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                    fromUri = intent.getStringExtra("com.caldedex.bugisoffline.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || AudioCacheService.this.cache.hasItem(fromUri))) {
                        AudioCacheService.this.cache.setStatus(fromUri, Status.ERROR);
                        // The downloader's own message is forwarded when present; otherwise the
                        // generic notifyError broadcast is sent.
                        String errorMessage = intent.getStringExtra("com.caldedex.bugisoffline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.caldedex.bugisoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.caldedex.bugisoffline.extra.ERROR_MESSAGE", errorMessage);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.notifyError();
                        }

                        if (isCurrentFilename || AudioCacheService.this.isPending(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.foregroundCount;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Completes downloads that were handed to the updater because they belonged to a file that was
     * not current. It releases the foreground count only for keys this instance still has pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.caldedex.bugisoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.caldedex.bugisoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.caldedex.bugisoffline.extra.PATH");
                    // The AUTOPLAY extras arrive here because the updater intent copied them from
                    // the original download broadcast.
                    boolean autoPlay = intent.getBooleanExtra("com.caldedex.bugisoffline.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.caldedex.bugisoffline.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A pending key still holds one unit of foregroundCount, taken by download(),
                    // so it is released here. Otherwise only the DOWNLOADED broadcast is sent.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.notifyDownloaded(key, path);
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.notifyDownloaded(key, path);
                    }
                }
            } else if ("com.caldedex.bugisoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
                    || "com.caldedex.bugisoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Cancelled and failed updates send no broadcast; they only clear a pending key
                // and release its foreground unit.
                key = intent.getStringExtra("com.caldedex.bugisoffline.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.foregroundCount;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

        }
    }
}
