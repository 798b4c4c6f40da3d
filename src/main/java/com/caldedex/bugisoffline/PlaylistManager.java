/*
 * Background IntentService that loads, expands and saves a playlist. It handles queued intents one
 * at a time on its worker thread and reports each outcome as a local broadcast. Progress is kept
 * in the volatile status field and in private shared preferences, so other components can poll it
 * through readStatus and the is* helpers. A loaded or expanded playlist is held in the static
 * sharedPlaylist, which expand and save read, so a load or setSharedPlaylist must happen first.
 * Cancel requests arrive through onStartCommand on the main thread and reach the worker through
 * volatile fields.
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

public class PlaylistManager extends IntentService {

	public final static String PREFIX = "com.caldedex.bugisoffline.Audioplayer_1613787193_10858706c9.PlaylistManager.";
	
	public final static String BROADCAST_PREFIX = "com.caldedex.bugisoffline.Audioplayer_1613787193_10858706c9.PlaylistManager.broadcast.";
	
	/**
	 * Extras use a shorter prefix than actions and broadcasts, so callers must use these constants
	 * rather than building keys from PREFIX.
	 */
	private final static String EXTRA_PREFIX = "com.caldedex.bugisoffline.PlaylistManager.extra.";
	
	public final static String ACTION_LOAD = PREFIX + "action.LOAD";
	
	public final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
	
	public final static String ACTION_SAVE = PREFIX + "action.SAVE";
	
	public final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	
	/**
	 * Static so the playlist outlives this service instance; it is written after a successful load
	 * or expansion and read by expand and save.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Written on the main thread and read on the worker thread, hence volatile; nothing resets it,
	 * so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the loader for the current load, or for the current save once savePlaylist replaces
	 * it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	
	static Playlist getSharedPlaylist() {
		
		return sharedPlaylist;
	}

	
	/**
	 * Reads the preferences rather than the instance field, so it works from any component and
	 * still reports the last status after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistManager.readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistManager.readStatus(contextWrapper);
		
		return status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistManager.readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	
	static void setSharedPlaylist(Playlist playlist) {
		
		sharedPlaylist = playlist;
	}
	
	
	public static String getPrefix() {
		
		return PREFIX;
	}
	
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileNameWithoutExt) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context,
				PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, fileNameWithoutExt);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	
	/**
	 * Gives UNKNOWN when the key is absent; a stored string that names no PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences
				= contextWrapper.getSharedPreferences(
							PlaylistManager.Prefs.NAME,
							Context.MODE_PRIVATE);
		
		if (preferences != null) {
			
			if (preferences.contains(PlaylistManager.Prefs.STATUS)) {
				
				status = PlaylistStatus.valueOf(
						preferences.getString(
								PlaylistManager.Prefs.STATUS,
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public PlaylistManager() { super("Audioplayer_1613787193_10858706c9_PlaylistManager"); }
	

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Every broadcast helper uses this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// While saving, the loader holds the save in progress and is left alone; an expander is
		// cancelled in every status.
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			String action = intent.getAction();
			
			// Handled here because onHandleIntent may be busy with a long load on the worker
			// thread; the flags stop that work at its next check.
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
		
		// The cancel intent is still queued, and onHandleIntent later ignores it because it
		// matches none of its branches.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null)
			
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			// LOADING is set before validation, so pollers see that work has begun even when it
			// fails at once.
			setStatus(PlaylistStatus.LOADING);
			
			final String fileNameWithoutExt
					= intent.getStringExtra(EXTRA_FILENAME);
			
			// The one-day default applies only when the extra is missing; createLoadIntent always
			// supplies 0.
			final long maxFileAgeInMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // 1 day
			
			if (fileNameWithoutExt == null
					|| "".equals(fileNameWithoutExt)) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileNameWithoutExt, null);
				
				return;
			}
			
			Playlist playlist = loadPlaylist(fileNameWithoutExt,
					maxFileAgeInMillisecs);
			
			// Cancellation is checked after loading, so a cancel that arrives mid-load returns
			// CANCELLED_LOADING and sharedPlaylist is not replaced.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileNameWithoutExt, null);
				
				return;
			}
			
			// EXTRA_STATUS carries the status that loadPlaylist left, such as STALE or NOT_FOUND,
			// so receivers can tell why nothing loaded.
			if (playlist == null) {
				
				Intent broadcast = new Intent();
				
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				
            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	
            	broadcast.putExtra(EXTRA_STATUS, status.name());
            	broadcast.putExtra(EXTRA_FILENAME, fileNameWithoutExt);
            	
				broadcastManager.sendBroadcast(broadcast);
				
				return;
			}
			
			Intent broadcast = new Intent();
			
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The playlist is stored before the broadcast, so receivers that call
			// getSharedPlaylist see the new playlist.
			PlaylistManager.sharedPlaylist = playlist;
			
			broadcast.putExtra(EXTRA_FILENAME, fileNameWithoutExt);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(broadcast);
			
			
		} else if (ACTION_EXPAND.equals(action)) {
		
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = PlaylistManager.sharedPlaylist,
					expandedPlaylist = null;
			
			if (playlist == null) {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
				return;
			}
			
			final String playlistId = playlist.id;
			
			// A missing id gives 0, which is not a valid resource, so getStringArray would throw
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String fileNameWithoutExt = intent.getStringExtra(EXTRA_FILENAME);
			
			// A null filename still passes this test, so the later savePlaylist call reports
			// ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(fileNameWithoutExt)
					&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				
				return;
				
			} else if (playlist != null) {
					
				Resources res = getResources();
				
				if (res != null) {
					
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					
					if (expander != null) {
						
						String[] files = res.getStringArray(filesResId),
								titles = res.getStringArray(titlesResId),
								descriptions = res.getStringArray(descriptionsResId),
								trackTypes = res.getStringArray(trackTypesResId);
						
						// The id and title go through the constructor; the other metadata is
						// copied so the expanded playlist keeps it.
						expander.description = playlist.description;
						expander.genre = playlist.genre;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						
						expandedPlaylist = expander.addTracks(files,
								titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Checked after build because cancel() may have come from onStartCommand or onDestroy
			// while tracks were being added.
			if (expander != null && expander.isCancelled()) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				
				return;
			}
			
			if (expandedPlaylist != null) {
				
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService gets the new playlist before sharedPlaylist is replaced and before
				// receivers are told.
				AudioService.playlistExpanded(expandedPlaylist);
				
				Intent broadcast = new Intent();
				
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				PlaylistManager.sharedPlaylist = expandedPlaylist;

				broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				
				broadcastManager.sendBroadcast(broadcast);
				
				if (saveAfterExpanding) {
					
					// Runs within the same intent, so the status moves from EXPANDED to SAVING,
					// then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, fileNameWithoutExt);
				}
				
			} else {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
		
			setStatus(PlaylistStatus.SAVING);
			
			Playlist playlist = PlaylistManager.sharedPlaylist;
			
			final String fileNameWithoutExt
					= intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, fileNameWithoutExt);
		}
	}
	

	/**
	 * Returns null unless the file loads and is fresh enough. For example, with a one-day maximum
	 * (86,400,000 ms) and a timestamp 25 hours old (90,000,000 ms), the age exceeds the maximum,
	 * so the status becomes STALE. A timestamp in the future also counts as stale.
	 */
	private Playlist loadPlaylist(final String fileNameWithoutExt,
			final long maxFileAgeInMillisecs) {

		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				
				// The time is taken before the load, so the load's own duration does not add to
				// the file's age.
				long now = System.currentTimeMillis();
				
				loader.load(this, fileNameWithoutExt);
					
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {
					
					long fileAgeInMillisecs = now - loader.timestamp;
					
					if (maxFileAgeInMillisecs > 0
							&& (fileAgeInMillisecs < 0
									|| fileAgeInMillisecs > maxFileAgeInMillisecs)) {
						
						setStatus(PlaylistStatus.STALE);
						
						return playlist;
					}
					
					playlist = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told only about fresh playlists; a stale one returns before
					// this line.
					AudioService.playlistLoaded(playlist);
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
	 * Saves through a new loader that wraps the playlist; the SAVING status keeps onDestroy from
	 * cancelling that loader.
	 */
	private void savePlaylist(Playlist playlist, String fileNameWithoutExt) {
		
		if (playlist == null
				|| fileNameWithoutExt == null
				|| "".equals(fileNameWithoutExt)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileNameWithoutExt, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (null == loader)
			
			return;
		
		try {
			
			loader.save(this, fileNameWithoutExt);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(fileNameWithoutExt);
			
			// Returning here means the error tail below runs only after an IOException.
			return;
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileNameWithoutExt, null);
	}
	
	/**
	 * commit() writes the preferences synchronously, so readStatus elsewhere sees the new status
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		saveStatus(Prefs.STATUS, status);
	}

	/**
	 * Sends the current status field, so callers must set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_ERROR);
		
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)

			broadcast.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		
		Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String prefName, PlaylistStatus status) {
		
		SharedPreferences preferences
				= getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * NAME is the preferences file shared by saveStatus and readStatus; STATUS is the single key
	 * inside it.
	 */
	private final class Prefs {
		
		public final static String NAME = "com.caldedex.bugisoffline.Audioplayer_1613787193_10858706c9.PlaylistManager";
		
		public final static String STATUS = "STATUS";
	}
}
