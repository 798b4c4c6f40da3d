/*
 * Robolectric tests of ColumnGridLayoutManager's span count under screen-size qualifiers, using a
 * 900 px RecyclerView that grid builds with a base count of 2. They check that a normal screen
 * keeps the base, and that a large screen takes the best fit and keeps it when attached again.
 * They also check that a grid with no width yet waits for its first layout, and the player
 * screen's own grid.
 */
package com.caldedex.bugisoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A 900 px wide grid on a 600 px wide screen: base 2 aims at 300 px columns, which 3 fits best. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Without laidOut the view has zero width when the manager is attached, so any new count comes
     * only once the main looper runs the layout pass.
     */
    private static GridLayoutManager grid(boolean laidOut) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(900, 100));
        if (laidOut) {
            recyclerView.layout(0, 0, 900, 100);
        }
        GridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "w600dp-normal-mdpi")
    public void normalScreenKeepsTheBaseCount() {
        assertEquals(2, grid(true).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w600dp-large-mdpi")
    public void largeScreenTakesTheBestFitAndKeepsItWhenAttachedAgain() {
        ColumnGridLayoutManager layoutManager = (ColumnGridLayoutManager) grid(true);
        assertEquals(3, layoutManager.getSpanCount());
        // Removing and re-adding the view attaches the manager again, which must leave the count
        // at 3.
        RecyclerView recyclerView = layoutManager.recyclerRef.get();
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        assertEquals(3, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w600dp-large-mdpi")
    public void zeroWidthGetsItsCountAfterTheFirstLayoutAndNeverLower() {
        GridLayoutManager layoutManager = grid(false);
        // Before any layout the width is zero, so the base count of 2 stands.
        assertEquals(2, layoutManager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, layoutManager.getSpanCount());

        // From 4 the search starts at 4 and aims at 150 px columns: 6 fits best, not 3.
        layoutManager = grid(false);
        layoutManager.setSpanCount(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w600dp-large-mdpi")
    public void playerScreenGridOnALargeScreen() {
        Host host = new Host();
        // The cast below relies on the player screen's tracks list using a grid layout manager.
        RecyclerView tracks = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get().findViewById(R.id.tracks);
        // Waits until the condition holds, so the grid has laid out its tracks before its count is
        // read.
        host.runUntil("tracks shown", () -> tracks.getChildCount() > 0);
        // The grid is as wide as the screen, so its base count of 2 fits the 300 px target best.
        assertEquals(2, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
        assertEquals(600, tracks.getWidth());
    }
}
