/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picked by the intent action, and reports each outcome through local broadcasts. Every step
 * records a PlaylistStatus both in a field and in private shared preferences. That lets the static
 * getStatus and is... helpers answer from any context without a service instance. A playlist that
 * loads or expands successfully is kept in the static currentPlaylist. A later expand uses it as
 * its source and a later save writes it out, so both need an earlier load or setCurrentPlaylist.
 * Cancel intents are caught in onStartCommand, which marks the running loader or expander
 * cancelled.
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

public class Audioplayer_1613787203_ba1c70a53f_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.caldedex.bugisoffline.Audioplayer_1613787203_ba1c70a53f.PlaylistManager.";
	static final String PREFS_NAME = "com.caldedex.bugisoffline.Audioplayer_1613787203_ba1c70a53f.PlaylistManager";
	static final String SHARED_PREF_STATUS = "STATUS";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";	
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";	
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";	
	static final String EXTRA_FILENAME = "com.caldedex.bugisoffline.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.caldedex.bugisoffline.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.caldedex.bugisoffline.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.bugisoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.bugisoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldedex.bugisoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.caldedex.bugisoffline.PlaylistManager.extra.PLAYLIST_ID";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATUS = "com.caldedex.bugisoffline.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.caldedex.bugisoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Volatile because these are set on the worker thread in onHandleIntent but read and cancelled
	 * from onStartCommand and onDestroy on the main thread; loadTask also holds the saver created
	 * by savePlaylist.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance and is what getCurrentPlaylist and
	 * setCurrentPlaylist share with the rest of the app.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never cleared here, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1613787203_ba1c70a53f_PlaylistManager() {
		super("Audioplayer_1613787203_ba1c70a53f_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any readable playlist file
	 * is accepted however old.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613787203_ba1c70a53f_PlaylistManager.class);					
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or throws; in each
	 * exception and stale case the status field says which. A load that reports hasFailed without
	 * throwing leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// Read before loading, so the time spent reading the file does not count toward
				// its age.
				long currentTime = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {					
					long dt = currentTime - loadTask.timestamp;	//check how old the playlist file is
					// Example: with the default max age of 86,400,000 ms and a file stamped two
					// days ago, dt is 172,800,000, so the status becomes STALE and null is
					// returned; a timestamp in the future gives a negative dt and is also stale
					// unless maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || (dt >= 0 && dt <= maxAgeMillis)) {	//if playlist is fresh, build and return it, otherwise mark it stale
						playlist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {		
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus; it stays UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
			currentStatus = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override public void onCreate() {
		super.onCreate();		
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override public void onDestroy()
	{
		// While saving, loadTask is the saver, so it is not cancelled and the write can finish.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
			loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load and takes precedence, so even a
					// successfully loaded playlist is reported as CANCELLED_LOADING and not
					// published.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The broadcast carries the status left by loadPlaylist, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						if (playlist == null) {
						    Intent bReceive = new Intent();
                            bReceive.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bReceive.addCategory(Intent.CATEGORY_DEFAULT);
                            bReceive.putExtra(EXTRA_STATUS, status.name());
                            bReceive.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bReceive);
						} else {
							Intent bReceive = new Intent();
							bReceive.setAction(BROADCAST_PLAYLIST_LOADED);
							bReceive.addCategory(Intent.CATEGORY_DEFAULT);						
							// Stored before the broadcast is sent, so a receiver reading
							// getCurrentPlaylist finds the new playlist.
							currentPlaylist = playlist;
							bReceive.putExtra(EXTRA_FILENAME, filename);
							bReceive.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bReceive);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, typesResId = 0;
				boolean saveAfterExpanding = false;
				String filename = null;
				Playlist playlist = null;
				// A snapshot of the shared playlist, so the whole expand works on one source even
				// if setCurrentPlaylist is called meanwhile.
				Playlist srcPlaylist = currentPlaylist;		
				String sourcePlaylistId = null;
				if (srcPlaylist != null) {
					sourcePlaylistId = srcPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					} else if (srcPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							final String playlistId = srcPlaylist.id;
							final String playlistName = srcPlaylist.title;
							// The expander starts from the source's path, tracks, folder and uri,
							// then appends the four resource string arrays as new tracks.
							expandTask = new Playlist.PlaylistExpander(playlistId, playlistName);
							if (expandTask != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);	
								expandTask.path = srcPlaylist.path;
								expandTask.tracks = srcPlaylist.tracks;
								expandTask.folder = srcPlaylist.folder;
								expandTask.uri = srcPlaylist.uri;
								playlist = expandTask.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancelled expander wins over a built playlist, so the result is dropped
					// and CANCELLED_EXPANDING is reported with the source id.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(playlist);
						Intent bReceive = new Intent();
						bReceive.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bReceive.addCategory(Intent.CATEGORY_DEFAULT);						
						currentPlaylist = playlist;
						bReceive.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bReceive);
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast, so listeners first see EXPANDED
							// and then SAVED or an ERROR_SAVING broadcast.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					// No current playlist to expand, so the error broadcast carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared playlist; if none was loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
		
	/**
	 * Writes the playlist through a PlaylistLoader wrapped around it and reports SAVED or
	 * ERROR_SAVING, each with a broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in loadTask so onDestroy and a cancel intent can reach it; onDestroy skips it
			// while the status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);						
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
	 * job already running on the worker thread; the cancel intent is still queued by super and
	 * does nothing in onHandleIntent.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bReceive = new Intent();
		bReceive.setAction(BROADCAST_PLAYLIST_SAVED);
		bReceive.addCategory(Intent.CATEGORY_DEFAULT);						
		bReceive.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bReceive);
	}

	/**
	 * Must run before any broadcastError, because the error broadcast sends the status field as
	 * EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(SHARED_PREF_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, value.name());
				// commit writes synchronously, so a getStatus call from another component right
				// after sees the new value.
				e.commit();
			}
		}
	}
	
	/**
	 * Filename and id are added only when non-null, so receivers must allow for either extra being
	 * absent.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent bReceive = new Intent();
		bReceive.setAction(BROADCAST_ERROR);
		bReceive.addCategory(Intent.CATEGORY_DEFAULT);						
		bReceive.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			bReceive.putExtra(EXTRA_FILENAME, playlistFilename);						
		}
		if (playlistId != null) {
			bReceive.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bReceive);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Like the helpers above, this reads the persisted status, so it reflects the last step any
	 * instance recorded, even after the service has stopped.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
