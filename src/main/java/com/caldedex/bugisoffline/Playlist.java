/*
 * Holds a playlist's fields and tracks and turns them to and from JSON for storage. PlaylistLoader
 * wraps that JSON with a save timestamp in a private file and reads it back. PlaylistExpander,
 * itself a Playlist, collects extra tracks and then builds a separate copy. Both helpers keep a
 * volatile state that another thread may set to CANCELLED, and the work it interrupts either stops
 * early or ends without reporting success.
 */
package com.caldedex.bugisoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader keeps it in the app's private file name + ".json";
 * PlaylistExpander builds one from a playlist's fields and rows of tracks.
 */
public class Playlist {

    public String id;
    public String title;
    public String description;
    public String author;
    public String genre;
    public String category;
    public String imageUrl;
    public String imagePath;
    public String path;
    public String folder;
    public String uri;
    public List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Copies every field, and puts the tracks into a new list holding the same AudioItem objects,
     * so later changes to the source's list don't reach the copy.
     */
    private Playlist(Playlist source) {
        this(source.id, source.title);
        description = source.description;
        author = source.author;
        genre = source.genre;
        category = source.category;
        imageUrl = source.imageUrl;
        imagePath = source.imagePath;
        path = source.path;
        folder = source.folder;
        uri = source.uri;
        tracks = new ArrayList<>(source.tracks);
    }

    /**
     * Writes each track as an object of four fields, in list order. A tracks array is always
     * written, empty when there are no tracks, and fromJson needs it.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem track : tracks) {
            array.put(new JSONObject().put("title", track.title).put("path", track.path)
                    .put("description", track.description).put("trackType", track.trackType));
        }
        return new JSONObject().put("id", id).put("title", title).put("description", description)
                .put("author", author).put("genre", genre).put("category", category).put("imageUrl", imageUrl)
                .put("imagePath", imagePath).put("path", path).put("folder", folder).put("uri", uri)
                .put("tracks", array);
    }

    /** A missing name is null, as put leaves out a null value. */
    private static String string(JSONObject object, String name) throws JSONException {
        return object.isNull(name) ? null : object.getString(name);
    }

    /**
     * Reverses toJson. getJSONArray throws when tracks is absent, while any other missing or null
     * field comes back as null. The AudioItem arguments run title, path, description, trackType.
     */
    private static Playlist fromJson(JSONObject object) throws JSONException {
        Playlist playlist = new Playlist(string(object, "id"), string(object, "title"));
        playlist.description = string(object, "description");
        playlist.author = string(object, "author");
        playlist.genre = string(object, "genre");
        playlist.category = string(object, "category");
        playlist.imageUrl = string(object, "imageUrl");
        playlist.imagePath = string(object, "imagePath");
        playlist.path = string(object, "path");
        playlist.folder = string(object, "folder");
        playlist.uri = string(object, "uri");
        JSONArray array = object.getJSONArray("tracks");
        for (int i = 0; i < array.length(); i++) {
            JSONObject track = array.getJSONObject(i);
            playlist.tracks.add(new AudioItem(string(track, "title"), string(track, "path"),
                    string(track, "description"), string(track, "trackType")));
        }
        return playlist;
    }

    /**
     * Loads a playlist (new PlaylistLoader()) or saves one (new PlaylistLoader(playlist)). A
     * cancel is told by setting state to CANCELLED, which the loader then keeps.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the thread running
         * load or save.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Given for a save. For a plain loader it stays null until a load parses a file, and a
         * failed load leaves it as it was.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Makes CANCELLED sticky: if a cancel lands while load or save runs, the FINISHED or
         * FAILED that the call reaches is dropped. Both calls begin by writing RUNNING, so only a
         * cancel made during the call survives.
         */
        private void end(State end) {
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String name) throws IOException {
            state = State.RUNNING;
            // A missing file throws FileNotFoundException here, which the catch below marks FAILED
            // and rethrows unchanged.
            try (InputStream in = context.openFileInput(name + ".json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop. All bytes are
                // gathered before decoding, so a character split across buffers stays whole.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject object = new JSONObject(bytes.toString("UTF-8"));
                timestamp = object.getLong("timestamp");
                playlist = fromJson(object.getJSONObject("playlist"));
                end(State.FINISHED);
            } catch (IOException | JSONException e) {
                end(State.FAILED);
                // Callers see one exception type, and a JSONException becomes the cause of the
                // IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String name) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name, so each save holds only the
            // current playlist.
            try (OutputStream out = context.openFileOutput(name + ".json", Context.MODE_PRIVATE)) {
                // The timestamp is taken before writing, so it changes even when the write then
                // fails.
                timestamp = System.currentTimeMillis();
                JSONObject object = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
                out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                end(State.FINISHED);
            } catch (IOException | JSONException e) {
                end(State.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a playlist with the id, title and fields set on it, and its tracks followed by one
     * track for each row of the arrays given to addTracks.
     */
    public static class PlaylistExpander extends Playlist {

        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * Rows are taken by index up to files.length, so every other array needs at least that
         * many entries. The cancel check runs before each row: with three files and a cancel after
         * the second row, tracks grows by two and keeps them. A call first writes RUNNING,
         * replacing an earlier cancel.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.State.RUNNING;
            List<AudioItem> expanded = new ArrayList<>(tracks);
            for (int i = 0; i < files.length && state != PlaylistLoader.State.CANCELLED; i++) {
                expanded.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // The field is replaced once, after all rows are added, instead of growing the list in
            // place.
            tracks = expanded;
            return this;
        }

        /**
         * Returns a plain Playlist copy even after a cancel, so further addTracks calls on this
         * expander leave the returned playlist alone.
         */
        public Playlist build() {
            if (state != PlaylistLoader.State.CANCELLED) {
                state = PlaylistLoader.State.FINISHED;
            }
            return new Playlist(this);
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }
    }
}
