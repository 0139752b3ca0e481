/*
 * Exercises the main plate-set list under Robolectric against two sets inserted directly, the
 * newer holding one plate to which a manual colony is added. The tests cover startup logging and
 * row contents, the add menu, tapping a row and swiping rows, driving the RecyclerView with
 * synthetic touch events rather than adapter calls so the list's own touch handling is what runs.
 */
package com.ixsania.colonycounter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import static com.ixsania.colonycounter.TestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainListTest {

    private long olderSet;
    private long newerSet;
    private long plate;

    @Before
    public void setUp() throws Exception {
        runTasksInline();
        // The timestamps order the sets, the later one first in the list; the last argument
        // becomes the row's "Average" text.
        olderSet = insertPlateset("Older", "", 1_000_000_000_000L, 3);
        newerSet = insertPlateset("Newer", "", 1_600_000_000_000L, 7);
        // Only the newer set has a plate, so only its row gets a thumbnail.
        plate = insertPlate(newerSet, new int[][]{{100, 100}});
        insertColony("ColoniesManual", plate, 300, 300);
    }

    private ActivityMainPlatesetList start() {
        ActivityMainPlatesetList activity =
                Robolectric.buildActivity(ActivityMainPlatesetList.class).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView list(ActivityMainPlatesetList activity) {
        return (RecyclerView) activity.findViewById(R.id.plateset_recycler_view);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Bitmap thumb(View row) {
        ImageView image = (ImageView) row.findViewById(R.id.plateset_list_item_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void startShowsPlatesetsNewestFirstWithThumbnail() {
        ActivityMainPlatesetList activity = start();

        // The application class is the analytics one, and the first logs of the crash reporter and
        // of the analytics library show both started, the latter with a Launch event.
        assertTrue(activity.getApplication() instanceof AnalyticsApplication);
        assertTrue(ShadowLog.getLogsForTag("Fabric").get(0).msg.contains("Crashlytics"));
        assertTrue(ShadowLog.getLogsForTag("GAv4").get(0).msg.contains("&ea=Launch"));
        RecyclerView list = list(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Newer", text(first, R.id.plateset_list_item_name));
        // The expected date uses the default locale's date format, as the row does.
        assertEquals(DateFormat.getDateInstance().format(new Date(1_600_000_000_000L)),
                text(first, R.id.plateset_list_item_date));
        assertEquals("Average 7", text(first, R.id.plateset_list_item_count));
        assertNotNull(thumb(first));
        assertEquals("Older", text(list.getChildAt(1), R.id.plateset_list_item_name));
        // A set without plates shows no image.
        assertNull(thumb(list.getChildAt(1)));
    }

    @Test
    public void addMenuInsertsBlankSetOnTopAndOpensIt() {
        ActivityMainPlatesetList activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_add_plate);
        idle();

        // The blank set gets the highest id and shows in the top row.
        long newId = queryLong("SELECT max(_id) FROM PlateSets");
        assertEquals("", queryString("SELECT name FROM PlateSets WHERE _id=?", newId));
        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertEquals("", text(list(activity).getChildAt(0), R.id.plateset_list_item_name));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPlatesetDetail.class.getName(), next.getComponent().getClassName());
        assertEquals(newId, next.getLongExtra("plateset_id", -1));
    }

    @Test
    public void tapOnRowOpensItsDetail() {
        ActivityMainPlatesetList activity = start();
        View row = list(activity).getChildAt(1);
        // The row's vertical centre, so both events land on the second row.
        float y = row.getY() + row.getHeight() / 2f;

        touch(list(activity), MotionEvent.ACTION_DOWN, 50, y);
        touch(list(activity), MotionEvent.ACTION_UP, 50, y);
        idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPlatesetDetail.class.getName(), next.getComponent().getClassName());
        assertEquals(olderSet, next.getLongExtra("plateset_id", -1));
    }

    /**
     * Starts 10 pixels in from the right edge and moves left in ten equal steps; fraction 0.6 on a
     * 1000 pixel wide list ends 600 pixels further left.
     */
    private void swipe(RecyclerView list, View row, float fraction) {
        float y = row.getY() + row.getHeight() / 2f;
        float startX = list.getWidth() - 10;
        touch(list, MotionEvent.ACTION_DOWN, startX, y);
        for (int step = 1; step <= 10; step++) {
            touch(list, MotionEvent.ACTION_MOVE, startX - step * fraction * list.getWidth() / 10, y);
        }
        touch(list, MotionEvent.ACTION_UP, startX - fraction * list.getWidth(), y);
        idle();
    }

    @Test
    public void swipePastHalfDeletesSetWithItsPlatesAndFilesShortSwipeSnapsBack() {
        ActivityMainPlatesetList activity = start();
        RecyclerView list = list(activity);

        // 0.6 of the width passes half-way, so the newer set goes together with its plate, its
        // colonies in both tables and both stored files.
        swipe(list, list.getChildAt(0), 0.6f);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, queryLong("SELECT count(*) FROM PlateSets WHERE _id=?", newerSet));
        assertEquals(0, queryLong("SELECT count(*) FROM Images"));
        assertEquals(0, queryLong("SELECT count(*) FROM ColoniesAuto"));
        assertEquals(0, queryLong("SELECT count(*) FROM ColoniesManual"));
        assertFalse(new File(context().getFilesDir(), "plate_image_" + plate).exists());
        assertFalse(new File(context().getFilesDir(), "plate_thumb_" + plate).exists());

        View olderRow = list.getChildAt(0);
        assertEquals("Older", text(olderRow, R.id.plateset_list_item_name));
        // 0.4 stays short of half, so the row's swiped view returns to zero translation and
        // nothing is deleted.
        swipe(list, olderRow, 0.4f);
        assertEquals(0f, olderRow.findViewById(R.id.plateset_list_item_background).getTranslationX(), 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, queryLong("SELECT count(*) FROM PlateSets"));
    }
}
