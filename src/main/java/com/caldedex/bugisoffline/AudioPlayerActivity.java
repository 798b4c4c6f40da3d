/*
 * Drives the track list screen. onCreate registers for the playlist manager's broadcasts, binds
 * AudioCacheService and asks the manager to load this screen's playlist file. If the manager
 * reports no playlist, the receiver installs an empty one and asks for the sample arrays to be
 * expanded into it and saved; the other reported actions show the current playlist's tracks. A
 * tapped track goes through loadTrack to TrackLoader, and results pass to the overridable factory
 * methods. This lets a subclass swap the manager and helpers while keeping the flow.
 * initProgressDialog clears the package-private track fields, and showProgressDialogFields writes
 * them into dialog 2.
 */
package com.caldedex.bugisoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

/**
 * The first player screen and the app's start. It loads its playlist through its playlist
 * manager, expanding and saving the sample playlist when there is none yet, and shows the tracks.
 * A tapped track is downloaded into the offline audio cache, and its info is shown in dialog 2.
 * Audioplayer_1613787204_0f60130afb differs in its helpers and its playlist manager.
 */
public class AudioPlayerActivity extends Activity {

    /** The setting that the sample playlist's files are named relative to. */
    static final String PREF_CONTENT_BASE_URL = "content_base_url";

    /**
     * The expand extras are named with this PlaylistManager prefix on every screen, whichever
     * manager playlistPrefix names.
     */
    private static final String EXTRA = "com.caldedex.bugisoffline.PlaylistManager.extra.";
    private static final int BASE_SPAN_COUNT = 2;

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackGenre;
    String trackComment;
    String trackPath;
    String trackDescription;
    /**
     * Read by showMetaData to decide whether dialog 2 shows its metadata part.
     */
    boolean trackInfoLoaded;
    /**
     * loadTrack clears this for each new track. Shown in the error field, which stays hidden while
     * it is null or empty.
     */
    String lastErrorMessage;

    /**
     * Null until the service connects and after it disconnects. loadTrack hands TrackLoader
     * whatever value it holds at tap time.
     */
    AudioCacheService audioCache;
    /**
     * Used to post results from the download and metadata threads back to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecyclerView trackList;
    private View trackInfoView;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder to reach the service. switchCache gets a name
            // built from the runtime class, for example "AudioPlayerActivity.cache", so each
            // screen class passes its own cache file name.
            audioCache = ((ServiceBinder<AudioCacheService>) service).getService();
            audioCache.switchCache(getClass().getSimpleName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matching only the action's ending works for whichever manager prefix this screen
            // uses.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // An empty playlist named after the playlist file is made current before the
                // expansion is requested.
                setCurrentPlaylist(new Playlist(playlistName(), getTitle().toString()));
                // The load intent names the manager and the playlist file, which EXPAND saves to.
                startService(createLoadIntent(playlistName()).setAction(playlistPrefix() + "action.EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.sample_playlist_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.sample_playlist_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sample_playlist_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sample_playlist_track_types)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                // Both PLAYLIST_LOADED and PLAYLIST_EXPANDED arrive here and show whatever
                // playlist is current at that moment, with a new adapter each time.
                trackList.setAdapter(new TrackAdapter(getCurrentPlaylist().tracks));
            }
        }
    };

    String playlistName() {
        // Built from the runtime class, so this screen uses "AudioPlayerActivity_playlist" and a
        // subclass gets its own file without overriding this method.
        return getClass().getSimpleName() + "_playlist";
    }

    // The screen's playlist manager.

    String playlistPrefix() {
        return PlaylistManager.getPrefix();
    }

    Intent createLoadIntent(String filename) {
        return PlaylistManager.createLoadIntent(this, filename);
    }

    Playlist getCurrentPlaylist() {
        return PlaylistManager.getSharedPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.setSharedPlaylist(playlist);
    }

    // The screen's track-info helpers.

    TrackLoader.ResultCallback newResultCallback(AudioItem item) {
        // Each factory builds a new helper bound to this activity and the tapped item. These are
        // the points a subclass overrides.
        return new AudioItemResultCallback(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new AudioItemTrackInfoCallback(this, item);
    }

    Runnable newRefreshRunnable(AudioItem item) {
        return new AudioItemRefreshRunnable(this, item);
    }

    Runnable newTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        // Made before Android restores the managed dialogs, so that dialog 2 is always built with it.
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, BASE_SPAN_COUNT));
        IntentFilter filter = new IntentFilter(playlistPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(playlistPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(playlistPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below, so the manager's answer cannot arrive before
        // the receiver exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Binding completes asynchronously, so audioCache can still be null when a track is first
        // tapped.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(createLoadIntent(playlistName()));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    /** Shows dialog 3 while the track's file is got, then its info. */
    void loadTrack(final AudioItem item) {
        // showDialog builds dialog 3 through onCreateDialog the first time and reuses it
        // afterwards.
        showDialog(3);
        lastErrorMessage = null;
        final TrackLoader.ResultCallback callback = newResultCallback(item);
        // The setting, or the content_base_url resource when the setting is unset, is joined to
        // item.path by plain concatenation. A base ending in a slash plus the path "x.mp3"
        // therefore gives the base followed by "x.mp3".
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(PREF_CONTENT_BASE_URL, getString(R.string.content_base_url));
        // The wrapper forwards both outcomes to the screen's callback. On error only, it then
        // posts the refresh runnable to the main thread.
        new TrackLoader(this, audioCache, baseUrl + item.path, new TrackLoader.ResultCallback() {
            @Override
            public void onResult(LoadResult result) {
                callback.onResult(result);
            }

            @Override
            public void onError(String message, int code) {
                callback.onError(message, code);
                handler.post(newRefreshRunnable(item));
            }
        }).start();
    }

    /** Reads the file's tags off the main thread, then posts the track-info callback or the error toast. */
    void handleLoadResult(final AudioItem item, final LoadResult result) {
        // Tags are read on a new thread. Every outcome is posted through handler, so the callbacks
        // run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(result.path);
                    TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                    // When all four tags are null, that counts as no info, so the callback gets
                    // null rather than an empty TrackInfo.
                    final TrackInfo found = info.artist == null && info.album == null && info.year == null
                            && info.genre == null ? null : info;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            newTrackInfoCallback(item).onTrackInfo(found);
                        }
                    });
                } catch (RuntimeException e) {
                    // Failures of setDataSource or extractMetadata arrive as RuntimeException and
                    // end in the error runnable instead of track info.
                    handler.post(newTrackInfoErrorRunnable());
                } finally {
                    try {
                        // The finally block releases the retriever on every outcome, whether
                        // reading succeeded or failed.
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /** Clears what the last track left in dialog 2's fields. */
    void initProgressDialog() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackGenre = "";
        trackComment = "";
        trackPath = "";
        trackDescription = "";
        trackInfoLoaded = false;
    }

    private void showField(int id, String text) {
        TextView view = trackInfoView.findViewById(id);
        view.setText(text);
        // Null or empty text hides the row, so dialog 2 shows only the fields that have values.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** Writes the track's fields and the kept error message into dialog 2. */
    void showProgressDialogFields() {
        showField(R.id.track_title, trackTitle);
        showField(R.id.track_artist, trackArtist);
        showField(R.id.track_album, trackAlbum);
        showField(R.id.track_year, trackYear);
        showField(R.id.track_genre, trackGenre);
        showField(R.id.track_comment, trackComment);
        showField(R.id.track_path, trackPath);
        showField(R.id.track_description, trackDescription);
        showField(R.id.track_error, lastErrorMessage);
    }

    /** Shows dialog 2's metadata part only when track info was loaded. */
    void showMetaData() {
        trackInfoView.findViewById(R.id.meta_data).setVisibility(trackInfoLoaded ? View.VISIBLE : View.GONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Built around the single trackInfoView inflated in onCreate. Writes made through
            // showField therefore appear in this dialog.
            return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.status_downloading));
            return dialog;
        }
        // Any other id is left to Activity.
        return super.onCreateDialog(id);
    }

    /**
     * Keeps the list it is given, not a copy, and reads it by position.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The click listener is replaced on every bind, so a recycled row always loads the
            // item now at its position.
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadTrack(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
