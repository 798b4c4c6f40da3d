/*
 * Runs each request of the three playlist managers over all of them: load, expand, save and
 * cancel. Every request is an explicit service intent to the manager class, and the Host records
 * the result broadcasts. The constructor fits each manager's static accessors for status, current
 * playlist and busy flags into common suppliers, so each test body stays the same for all three.
 * Tests chain their steps in order, each one awaiting a broadcast before the next request, because
 * later steps depend on the state left by earlier ones.
 */
package com.caldedex.bugisoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Each action of the three playlist managers, run over each of them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Every manager reads its extras under this one prefix, while actions and broadcasts use each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.caldedex.bugisoffline.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The name "{0}" labels each run with the manager's class name.
        return Arrays.asList(new Object[][] {{"PlaylistManager"}, {"Audioplayer_1613787203_ba1c70a53f_PlaylistManager"},
                {"Audioplayer_1613787204_0f60130afb_PlaylistManager"}});
    }

    private final Class<?> type;
    private final String prefix;
    private final Supplier<PlaylistStatus> status;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    /** True while any status helper says the manager is at work. */
    private final BooleanSupplier busy;
    /** The fields that the manager copies from a playlist into its expansion. */
    private final List<String> copied;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host;

    /**
     * Each branch fits one manager's static methods into the common suppliers. Only the copied
     * field names and the accessor names differ between them.
     */
    public PlaylistManagersTest(String name) throws Exception {
        type = Class.forName("com.caldedex.bugisoffline." + name);
        if (type == PlaylistManager.class) {
            prefix = PlaylistManager.getPrefix();
            status = () -> PlaylistManager.readStatus(app);
            current = PlaylistManager::getSharedPlaylist;
            setCurrent = PlaylistManager::setSharedPlaylist;
            busy = () -> PlaylistManager.isLoadingOrExpanding(app) || PlaylistManager.isExpanding(app)
                    || PlaylistManager.isSavingOrExpanding(app);
            copied = Arrays.asList("description", "genre", "author", "imageUrl");
        } else if (type == Audioplayer_1613787203_ba1c70a53f_PlaylistManager.class) {
            prefix = Audioplayer_1613787203_ba1c70a53f_PlaylistManager.getActionPrefix();
            status = () -> Audioplayer_1613787203_ba1c70a53f_PlaylistManager.getStatus(app);
            current = Audioplayer_1613787203_ba1c70a53f_PlaylistManager::getCurrentPlaylist;
            setCurrent = Audioplayer_1613787203_ba1c70a53f_PlaylistManager::setCurrentPlaylist;
            busy = () -> Audioplayer_1613787203_ba1c70a53f_PlaylistManager.isLoadingOrExpanding(app)
                    || Audioplayer_1613787203_ba1c70a53f_PlaylistManager.isExpanding(app)
                    || Audioplayer_1613787203_ba1c70a53f_PlaylistManager.isSavingOrExpanding(app);
            copied = Arrays.asList("path", "folder", "uri", "tracks");
        } else {
            prefix = Audioplayer_1613787204_0f60130afb_PlaylistManager.getActionPrefix();
            status = () -> Audioplayer_1613787204_0f60130afb_PlaylistManager.readStatus(app);
            current = Audioplayer_1613787204_0f60130afb_PlaylistManager::getCurrentPlaylist;
            setCurrent = Audioplayer_1613787204_0f60130afb_PlaylistManager::setCurrentPlaylist;
            busy = () -> Audioplayer_1613787204_0f60130afb_PlaylistManager.isLoadingOrExpanding(app)
                    || Audioplayer_1613787204_0f60130afb_PlaylistManager.isExpanding(app)
                    || Audioplayer_1613787204_0f60130afb_PlaylistManager.isSavingOrExpanding(app);
            copied = Arrays.asList("description", "imagePath", "author", "category");
        }
        // Five broadcasts are recorded: loaded, not loaded, expanded, saved and error. await
        // consumes them one at a time.
        host = new Host(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private Intent request(String action, String filename) {
        // The component is the manager class, so the Host delivers the intent to that manager's
        // service instance.
        Intent intent = new Intent(prefix + "action." + action, null, app, type);
        // A null filename leaves the extra out altogether, which is how the tests check the
        // missing-name errors.
        return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
    }

    private void send(String action, String filename) {
        app.startService(request(action, filename));
    }

    private void load(String filename, long maxAgeMillis) {
        // The maximum age in milliseconds decides whether a stored playlist counts as fresh or
        // stale.
        app.startService(request("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
    }

    private void expand(String filename) {
        // SAVE_AFTER_EXPANDING makes a saved broadcast follow the expanded one, so expand needs
        // both to be awaited.
        app.startService(request("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.sample_playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.sample_playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sample_playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sample_playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /** Waits for the manager's broadcast and answers its status extra. */
    private String await(String broadcast) {
        return host.await(prefix + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Compares public fields by reflection rather than equals. A List field must have the same
     * size, and its elements are compared the same way, one by one. Any other field is compared
     * with equals and named in the failure message. A reloaded playlist can therefore match the
     * saved one even when the instances differ.
     */
    private static void assertSameFields(Object expected, Object actual) throws IllegalAccessException {
        for (Field field : expected.getClass().getFields()) {
            if (field.getType() == List.class) {
                List<?> expectedItems = (List<?>) field.get(expected);
                List<?> actualItems = (List<?>) field.get(actual);
                assertEquals(expectedItems.size(), actualItems.size());
                for (int i = 0; i < expectedItems.size(); i++) {
                    assertSameFields(expectedItems.get(i), actualItems.get(i));
                }
            } else {
                assertEquals(field.getName(), field.get(expected), field.get(actual));
            }
        }
    }

    @Test
    public void loadOfAMissingFileOrOfNoName() {
        send("LOAD", "missing");
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.NOT_FOUND, status.get());
        send("LOAD", null);
        assertEquals("ERROR_LOADING", await("ERROR"));
    }

    @Test
    public void expandSavesThePlaylistThatLoadLoadsBack() throws Exception {
        Playlist source = new Playlist("sample", "Sample playlist");
        for (Field field : Playlist.class.getFields()) {
            // Fills each unset public String field, so "description" becomes "description of the
            // source", which makes a copied value easy to tell apart.
            if (field.getType() == String.class && field.get(source) == null) {
                field.set(source, field.getName() + " of the source");
            }
        }
        source.tracks.add(new AudioItem("Intro", "intro.wav", "Before the tones", "speech"));
        setCurrent.accept(source);
        expand("sample");
        await("PLAYLIST_EXPANDED");
        Playlist expanded = current.get();
        // The expanded playlist is also handed, as the same instance, to AudioService.
        assertSame(expanded, AudioService.playlist);
        assertEquals(source.id, expanded.id);
        assertEquals(source.title, expanded.title);
        for (String name : copied) {
            if (!name.equals("tracks")) {
                assertEquals(name, Playlist.class.getField(name).get(source), Playlist.class.getField(name).get(expanded));
            }
        }
        // The rows follow the tracks that the expander was given.
        String[] files = app.getResources().getStringArray(R.array.sample_playlist_files);
        // Only the manager whose copied fields include "tracks" keeps the source's track as row 0.
        // With N sample files its playlist has N+1 rows, and the others have N.
        int given = copied.contains("tracks") ? 1 : 0;
        assertEquals(given + files.length, expanded.tracks.size());
        assertEquals(given == 1, expanded.tracks.get(0) == source.tracks.get(0));
        // The sample row at index 2 has to match an item built from entry 2 of each resource
        // array.
        assertSameFields(new AudioItem(app.getResources().getStringArray(R.array.sample_playlist_titles)[2], files[2],
                app.getResources().getStringArray(R.array.sample_playlist_descriptions)[2],
                app.getResources().getStringArray(R.array.sample_playlist_track_types)[2]), expanded.tracks.get(given + 2));
        await("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status.get());
        assertFalse(busy.getAsBoolean());

        // Clearing the current playlist makes the load read the saved copy instead of the one in
        // memory.
        setCurrent.accept(null);
        load("sample", 60000L);
        await("PLAYLIST_LOADED");
        assertSameFields(expanded, current.get());
        assertEquals(PlaylistStatus.FRESH, status.get());

        // After 20 ms the saved file is older than the 10 ms maximum age, so the load reports
        // STALE instead of loading.
        Thread.sleep(20);
        load("sample", 10L);
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void saveAndExpandWithoutWhatTheyNeedFail() {
        // With no current playlist, both save and expand fail. Then, even with a playlist set, a
        // save with no filename fails too, and the failure stays readable as the status.
        setCurrent.accept(null);
        send("SAVE", "sample");
        assertEquals("ERROR_SAVING", await("ERROR"));
        expand("sample");
        assertEquals("ERROR_EXPANDING", await("ERROR"));
        setCurrent.accept(new Playlist("sample", "Sample playlist"));
        send("SAVE", null);
        assertEquals("ERROR_SAVING", await("ERROR"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status.get());
    }

    @Test
    public void afterCancelLoadAndExpandAreCancelled() {
        // A cancel sent first makes the next load and the next expand both report cancelled.
        send("CANCEL", null);
        send("LOAD", "sample");
        assertEquals("CANCELLED_LOADING", await("ERROR"));
        setCurrent.accept(new Playlist("sample", "Sample playlist"));
        expand("sample");
        assertEquals("CANCELLED_EXPANDING", await("ERROR"));
    }
}
