/*
 * Checks the span count that ColumnGridLayoutManager settles on after its first layout pass. On a
 * screen with the "large" qualifier it fits columns to the view's width; otherwise it keeps the
 * count given to its constructor. Both tests lay out a RecyclerView twice the screen's width and
 * ask for 4 columns.
 */
package com.norverex.djrelademicinta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** A grid twice the screen's width, after its first layout pass. */
    private static ColumnGridLayoutManager laidOut() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
        recyclerView.setLayoutManager(manager);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(2 * screenWidth, 300));
        // Idling the main looper runs the pending layout pass; the width assert makes sure the
        // doubled layout params took effect before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2 * screenWidth, recyclerView.getWidth());
        return manager;
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenFitsColumnsToWidth() {
        // Columns of a quarter of the screen across twice its width
        assertEquals(8, laidOut().getSpanCount());
    }

    @Test
    public void normalScreenKeepsRequestedColumns() {
        // Without the large qualifier the doubled width leaves the requested 4 columns unchanged.
        assertEquals(4, laidOut().getSpanCount());
    }
}
