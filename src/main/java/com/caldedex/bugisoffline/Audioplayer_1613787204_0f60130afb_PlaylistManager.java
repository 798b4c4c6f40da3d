/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each request moves a PlaylistStatus
 * forward through setStatus, which also writes the status name to a private preferences file. The
 * static isExpanding-style queries read that stored value, so other components can check progress
 * without holding the service. A loaded or expanded playlist is kept in a static field that later
 * expand and save requests work on, so an expand needs a load or setCurrentPlaylist to have run
 * first. Cancel requests are caught in onStartCommand on the main thread and set flags that the
 * worker checks.
 */
package com.caldedex.bugisoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p/>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1613787204_0f60130afb_PlaylistManager extends IntentService {

    /**
     * The action strings share the prefix returned by getActionPrefix, while the extra keys below
     * use a shorter prefix.
     */
    public static final String ACTION_LOAD = "com.caldedex.bugisoffline.Audioplayer_1613787204_0f60130afb.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.caldedex.bugisoffline.Audioplayer_1613787204_0f60130afb.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.caldedex.bugisoffline.Audioplayer_1613787204_0f60130afb.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.caldedex.bugisoffline.Audioplayer_1613787204_0f60130afb.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.caldedex.bugisoffline.PlaylistManager.extra.FILENAME";
    /**
     * Only the expand action reads this flag. An empty filename turns the save off, while a
     * missing filename with the flag set leads to ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldedex.bugisoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These are array resource ids read by the expand action, each defaulting to 0 when absent.
     * The four arrays are handed to the expander side by side.
     */
    private static final String EXTRA_FILES_RES_ID = "com.caldedex.bugisoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.caldedex.bugisoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.bugisoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.bugisoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only the load action reads this. A value of 0 or less turns off the age check, and an absent
     * extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.caldedex.bugisoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // All messages can be handled with broadcast receiver
    public static final String BROADCAST_ERROR = "com.caldedex.bugisoffline.Audioplayer_1613787204_0f60130afb.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.caldedex.bugisoffline.Audioplayer_1613787204_0f60130afb.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.caldedex.bugisoffline.Audioplayer_1613787204_0f60130afb.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.caldedex.bugisoffline.Audioplayer_1613787204_0f60130afb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.caldedex.bugisoffline.Audioplayer_1613787204_0f60130afb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * This key carries status.name() in error and not-loaded broadcasts, so receivers can tell
     * which step ended the request.
     */
    private static final String EXTRA_STATUS = "com.caldedex.bugisoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.caldedex.bugisoffline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * This is the name of the private SharedPreferences file that holds the last status under
     * KEY_STATUS.
     */
    private static final String OPERATION_STATUS = "com.caldedex.bugisoffline.Audioplayer_1613787204_0f60130afb.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * The field is shared by every instance of the service. A successful load or expand writes it,
     * as does setCurrentPlaylist, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * cancel them while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * This is the in-memory copy of the stored status, and the broadcasts read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this flag, and it stays true for the life of this instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1613787204_0f60130afb_PlaylistManager() {
        // The name is passed to IntentService, which uses it for the worker thread.
        super("Audioplayer_1613787204_0f60130afb_PlaylistManager");

    }

    /**
     * Creates an intent for action ACTION_LOAD that loads the given file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613787204_0f60130afb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the staleness check in loadPlaylist. An intent without this extra
        // falls back to one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without being cancelled or failing and
     * the file is young enough; it then sets FRESH and notifies AudioService. Otherwise it returns
     * null and leaves the status at STALE, NOT_FOUND or ERROR_LOADING, or at LOADING when the
     * loader itself ended cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            long start = System.currentTimeMillis();
            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Age runs from the saved timestamp to the moment loading began. With the one-day
                // default of 86400000 ms, a timestamp 90000000 ms before start gives an age of
                // 90000000 and the playlist is STALE. A timestamp later than start gives a
                // negative age, which is also STALE.
                long age = start - loader.timestamp;
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.playlistLoaded(playlist);
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns the status last written by setStatus, or UNKNOWN when none is stored. The stored
     * string is turned back into an enum with valueOf, so it must be a name that putStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences shared = context.getSharedPreferences(OPERATION_STATUS, Context.MODE_PRIVATE);
        if (shared != null && shared.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(shared.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The value matches the start of each ACTION_ constant.
     */
    public static String getActionPrefix() {
        return "com.caldedex.bugisoffline.Audioplayer_1613787204_0f60130afb.PlaylistManager.";
    }

    /**
     * Supplies the playlist that expand and save will use, without loading it from a file.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1613787204_0f60130afb_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast, and
     * storage is not touched. Otherwise the playlist is written through a PlaylistLoader that
     * wraps it, and success gives SAVED plus a saved broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Putting the save loader in the shared field matters to onDestroy, which leaves the
        // loader alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Keeps the in-memory and stored status in step, and the stored copy is what the static
     * queries see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences shared = getSharedPreferences(OPERATION_STATUS, Context.MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor edit = shared.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the new status is readable through readStatus as
                // soon as setStatus returns.
                edit.commit();
            }
        }
    }

    /**
     * The filename and the playlist id are added only when non-null, so receivers must allow for
     * either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Evaluates whether the service is expanding tracks
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Evaluates whether the service is loading or expanding tracks
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // A status left as LOADING or EXPANDING still reads that way after the service stops,
        // because it stays stored until the next setStatus.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Evaluates whether the service is saving or expanding tracks
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any onHandleIntent
        // call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish. Only a non-saving loader that is running or
        // pending is marked CANCELLED, which loadPlaylist's isCancelled check then sees.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService can deliver a null intent, and such an intent is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A missing or empty filename fails before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Any one of the three cancel signals (the service flag, the loader or the expander)
            // turns the outcome into CANCELLED_LOADING, even when a playlist was returned.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

                if (playlist != null) {

                    Intent intentPlaylistLoaded = new Intent();
                    intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on success, so after a failed load, expand
                    // and save still use the previous playlist.
                    currentPlaylist = playlist;
                    intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                    intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentPlaylistLoaded);
                } else {
                    Intent intentPlaylistNotLoaded = new Intent();
                    intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why the load gave nothing: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader ended cancelled or failed.
                    intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                }

            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            return;

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expand works on the static playlist and does not reload it from a file.
            Playlist loadedPlaylist = Audioplayer_1613787204_0f60130afb_PlaylistManager.currentPlaylist;
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is captured here so the error broadcasts below can report it.
            String loadedId = loadedPlaylist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
            final boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            // The service flag is checked only once, before building. A cancel that arrives later
            // is seen through expander.isCancelled.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;

            } else {

                if (loadedPlaylist == null) {
                    expandedPlaylist = null;
                } else {
                    Resources resources = this.getResources();
                    if (resources == null) {
                        expandedPlaylist = null;
                    } else {
                        // The expander takes the id and title of the loaded playlist, then copies
                        // its description, image path, author and category, while the tracks come
                        // from the four resource arrays.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

                        if (expander == null) {
                            expandedPlaylist = null;
                        } else {

                            final String[] filesArray = resources.getStringArray(filesResId);
                            final String[] titlesArray = resources.getStringArray(titlesResId);
                            final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                            expander.description = loadedPlaylist.description;
                            expander.imagePath = loadedPlaylist.imagePath;
                            expander.author = loadedPlaylist.author;
                            expander.category = loadedPlaylist.category;

                            expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                    .build();
                        }
                    }
                }
            }

            // The cancel check comes first, so a cancel during building wins over a playlist that
            // was still built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before currentPlaylist is replaced and the expanded
                // broadcast goes out.
                AudioService.playlistExpanded(expandedPlaylist);

                Intent intentPlaylistExpanded = new Intent();
                intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(intentPlaylistExpanded);
                // The save runs after the expanded broadcast, so receivers see the expanded
                // message before the saved or error message.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, expandedFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedId);
            }
            return;
        }

        if (ACTION_SAVE.equals(action)) {

            // SAVING is set here, and savePlaylist then sets it again or changes it to
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;

        }

        if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
