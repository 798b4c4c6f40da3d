/*
 * Runs each player screen the way the app starts it, against a local ContentServer, and checks the
 * playlist shown, the saved and reloaded playlist, the downloaded track's info dialog and its
 * failure paths. Every test gets a new Host and server, and the app's content base URL points at
 * that server. start drives the services until rows appear. tap clicks a row and waits until the
 * progress dialog with id 3 is gone, then returns the info dialog with id 2. The expected values
 * differ between the two screens where their dialogs show different fields.
 */
package com.caldedex.bugisoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of the two player screens, each started as the app starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {

    /**
     * The name "{0}" labels each run with the screen's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"AudioPlayerActivity"}, {"Audioplayer_1613787204_0f60130afb"}});
    }

    private final Class<? extends AudioPlayerActivity> screen;
    /**
     * Only the Audioplayer_1613787204_0f60130afb screen sets this; it selects that manager's
     * broadcast prefix and the dialog fields the screen shows.
     */
    private final boolean second;
    private final String prefix;
    private final Host host;
    /**
     * Created for each test instance and stopped in closeServer.
     */
    private final ContentServer server = new ContentServer();
    private ShadowActivity activity;
    private RecyclerView tracks;

    public PlayerScreensTest(String name) throws Exception {
        screen = Class.forName("com.caldedex.bugisoffline." + name).asSubclass(AudioPlayerActivity.class);
        second = screen == Audioplayer_1613787204_0f60130afb.class;
        prefix = second ? Audioplayer_1613787204_0f60130afb_PlaylistManager.getActionPrefix() : PlaylistManager.getPrefix();
        // The Host records only the loaded and saved broadcasts under the screen's own prefix, and
        // the tests wait on those two.
        host = new Host(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_SAVED");
        // url("") ends in "/", the same form as the "missing/" base used later.
        setContentBaseUrl(server.url(""));
    }

    @After
    public void closeServer() {
        server.close();
    }

    private void setContentBaseUrl(String url) {
        // commit writes synchronously, so the URL is stored before the activity or its services
        // read it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(AudioPlayerActivity.PREF_CONTENT_BASE_URL, url).commit();
    }

    private List<String> start() {
        // setup runs the activity through create, start and resume.
        AudioPlayerActivity started = Robolectric.buildActivity(screen).setup().get();
        activity = shadowOf(started);
        tracks = started.findViewById(R.id.tracks);
        // The rows fill in only after the started services run, so the Host drives them until the
        // first row is there.
        host.runUntil("tracks shown", () -> tracks.getChildCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            titles.add(((TextView) tracks.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private String[] array(int id) {
        return host.app.getResources().getStringArray(id);
    }

    /**
     * Taps track i and waits for dialog 3 to be removed, then answers dialog 2. (Robolectric's
     * removeDialog forgets a dialog without closing it.)
     */
    private AlertDialog tap(int i) {
        tracks.getChildAt(i).performClick();
        assertTrue(activity.getDialogById(3).isShowing());
        host.runUntil("the progress dialog removed", () -> activity.getDialogById(3) == null);
        AlertDialog info = (AlertDialog) activity.getDialogById(2);
        assertTrue(info.isShowing());
        return info;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as "", so the assertions can expect "" for fields that a screen
        // does not show.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void firstStartExpandsAndSavesTheSamplePlaylistWhichTheNextLoads() {
        // On the first start the rows follow the sample titles of the resources; the same list
        // must come back on the second start, this time through a load.
        List<String> titles = Arrays.asList(array(R.array.sample_playlist_titles));
        assertEquals(titles, start());
        host.await(prefix + "broadcast.PLAYLIST_SAVED");
        assertEquals(titles, start());
        host.await(prefix + "broadcast.PLAYLIST_LOADED");
    }

    @Test
    public void tappedTrackIsDownloadedAndItsInfoShown() {
        String uri = server.url(array(R.array.sample_playlist_files)[0]);
        // The cache path is derived from the download URI, so metadata registered under that path
        // is what the retriever returns once the app reads the downloaded file.
        String path = AudioCacheMap.EMPTY.createDownloadPath(uri);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album A");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tones");
        start();
        AlertDialog info = tap(0);
        assertTrue(host.cache.isItemAvailable(uri));
        assertEquals(path, host.cache.getItemPath(uri));
        assertEquals(array(R.array.sample_playlist_titles)[0], text(info, R.id.track_title));
        assertEquals("Artist A", text(info, R.id.track_artist));
        assertEquals("Album A", text(info, R.id.track_album));
        // Year, genre and description depend on the screen: the first screen shows only the year,
        // the second only the genre and the description.
        assertEquals(second ? "" : "2021", text(info, R.id.track_year));
        assertEquals(second ? "Tones" : "", text(info, R.id.track_genre));
        assertEquals(second ? array(R.array.sample_playlist_descriptions)[0] : "", text(info, R.id.track_description));
    }

    @Test
    public void trackWithoutTagsFailedDownloadAndUnreadableFile() {
        String[] files = array(R.array.sample_playlist_files);
        // Reading track 0's file throws, which is used at the end of the test; track 1 has no
        // registered tags at all.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                AudioCacheMap.EMPTY.createDownloadPath(server.url(files[0]))), new IllegalArgumentException("not audio"));
        start();

        AlertDialog info = tap(1);
        assertEquals(array(R.array.sample_playlist_titles)[1], text(info, R.id.track_title));
        // Only the first screen shows the path, and it equals the plain file name.
        assertEquals(second ? "" : files[1], text(info, R.id.track_path));
        assertEquals(second ? array(R.array.sample_playlist_descriptions)[1] : "", text(info, R.id.track_description));
        // With no tags the metadata block is still visible, and its fields read as empty.
        assertEquals(View.VISIBLE, info.findViewById(R.id.meta_data).getVisibility());
        assertEquals("", text(info, R.id.track_artist) + text(info, R.id.track_album) + text(info, R.id.track_year));
        info.dismiss();

        // Under the "missing/" base the server answers 404, so track 2's download fails, its
        // metadata block is hidden, and the error text starts with the status.
        setContentBaseUrl(server.url("missing/"));
        info = tap(2);
        assertEquals(View.GONE, info.findViewById(R.id.meta_data).getVisibility());
        assertTrue(text(info, R.id.track_error).startsWith("HTTP 404"));
        info.dismiss();

        // Restoring the base makes track 0 download, but reading its tags throws. The screen then
        // shows a toast instead of the info dialog, and no progress dialog is left behind.
        setContentBaseUrl(server.url(""));
        tracks.getChildAt(0).performClick();
        host.runUntil("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getDialogById(3));
        // The dialog object from the last tap stays closed.
        assertFalse(info.isShowing());
    }
}
