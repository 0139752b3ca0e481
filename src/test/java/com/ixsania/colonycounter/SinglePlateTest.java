/*
 * Robolectric tests of the single-plate screen. setUp stores a plate set holding one plate with
 * four auto colonies, one of them masked, and one manual colony. It then opens ActivitySinglePlate
 * on that plate and keeps its fragment and colony view. The helpers map the colony view's
 * 1000-unit plate space to pixels, replay taps, strokes, drags and two-finger pinches, and render
 * the view into a bitmap; the tests then read the stored rows back through TestData. Every test
 * relies on setUp having made background tasks run inline, so idle() settles each step.
 */
package com.ixsania.colonycounter;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.ixsania.colonycounter.TestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SinglePlateTest {

    private long set;
    private long image;
    private ActivitySinglePlate plate;
    private FragmentSinglePlate fragment;
    private ColonyView colonyView;
    /**
     * Pixels that py adds to y positions: 0 until stretch() sets 100.
     */
    private int shiftY = 0;

    @Before
    public void setUp() throws Exception {
        // Must come before the activity is built, so the tasks it starts run on this thread and
        // only what they post waits for idle().
        runTasksInline();
        set = insertPlateset("Set", "", 1L, 4);
        image = insertPlate(set, new int[][]{{200, 200}, {500, 500}, {800, 800}, {600, 200}});
        ContentValues masked = new ContentValues();
        masked.put("masked", 1);
        try (SQLiteDatabase db = db()) {
            // Masks only the colony at (600, 200), the one auto colony with that x, so the
            // expected count of 4 is the three unmasked auto colonies plus the manual one.
            db.update("ColoniesAuto", masked, "xcoord=600", null);
        }
        // Lies on the second stroke of the mask test, from (300, 650) to (300, 750).
        insertColony("ColoniesManual", image, 300, 700);

        Intent intent = new Intent(context(), ActivitySinglePlate.class)
                .putExtra("image_id", image).putExtra("plateset_id", set);
        // setup() takes the activity through create, start and resume and makes it visible; idle()
        // then runs the loads it posted.
        plate = Robolectric.buildActivity(ActivitySinglePlate.class, intent).setup().get();
        idle();
        fragment = (FragmentSinglePlate) plate.getFragmentManager().findFragmentById(R.id.single_plate_fragment);
        colonyView = (ColonyView) plate.findViewById(R.id.plate_single_view_colonies);
    }

    private String title() {
        return ((Toolbar) plate.findViewById(R.id.plate_single_view_toolbar)).getTitle().toString();
    }

    /** A point of the 1000-unit colony space in the colony view's pixels. */
    private float px(int units) {
        // The int product units × width is divided as a float: with a 480 px wide view, px(500) =
        // 240000 / 1000 = 240.
        return units * colonyView.getWidth() / 1000f;
    }

    private float py(int units) {
        return px(units) + shiftY;
    }

    /**
     * Lays the colony view out 200 px taller than wide, as on a portrait screen: the plate's
     * square lies 100 px down.
     */
    private void stretch() {
        idle();
        // The width stays, so px keeps its scale; only the height grows, and py needs just the 100
        // px shift.
        colonyView.layout(0, 0, colonyView.getWidth(), colonyView.getWidth() + 200);
        shiftY = 100;
    }

    private void accept() {
        // idle() lets the save and the refreshed title land before the caller asserts.
        plate.findViewById(R.id.plate_single_view_action_mode_accept).performClick();
        idle();
    }

    /** Two fingers on the activity, moving from one distance apart to another around the centre. */
    private void pinch(View frame, float fromSpan, float toSpan) {
        float cx = frame.getWidth() / 2f;
        float cy = frame.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        for (int step = 0; step <= 10; step++) {
            // Each finger sits half a span from the centre along both axes, so their real distance
            // is the span times √2. At step 5 of 200 → 2000, half = (200 + 1800 × 5 / 10) / 2 =
            // 550.
            float half = (fromSpan + (toSpan - fromSpan) * step / 10) / 2;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = cx - half;
            at[0].y = cy - half;
            at[1].x = cx + half;
            at[1].y = cy + half;
            if (step == 0) {
                // The first finger goes down alone: with a pointer count of 1, only ids[0] and
                // at[0] are read.
                plate.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1,
                        ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            // Pointer index 1 in the action's index bits names the second finger as the one going
            // down; later steps move both fingers, 20 ms apart.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            plate.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, action, 2,
                    ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
            if (step == 10) {
                // After the last move the second finger lifts first, and then the first finger
                // ends the gesture 20 ms later.
                plate.dispatchTouchEvent(MotionEvent.obtain(down, down + 220,
                        MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                        2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
                plate.dispatchTouchEvent(MotionEvent.obtain(down, down + 240, MotionEvent.ACTION_UP, 1,
                        ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
            }
        }
    }

    private void drag(float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        float x = 100;
        float y = 200;
        plate.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            plate.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
                    x + dx * step / 10, y + dy * step / 10, 0));
        }
        plate.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void plateShowsImageAndColoniesZoomsAndPansWithinBounds() {
        ImageView imageView = (ImageView) plate.findViewById(R.id.plate_single_view_image);
        // 1000 px wide, as colonyJpeg wrote the full image, so the view shows that image and not
        // the 200 px thumb.
        assertEquals(1000, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());
        assertEquals(4, colonyView.getColonies().size());
        assertEquals(1, colonyView.getCustomColonies().size());
        assertEquals(4, colonyView.getCount());
        assertEquals("Colonies: 4", title());
        assertEquals(colonyView.getWidth(), colonyView.getHeight());
        // The circle of the colony at (500, 500), radius 8, passes right of and below its centre.
        Bitmap drawn = drawn();
        assertEquals(0xFF0C96D4, drawn.getPixel((int) px(508), (int) px(500)));
        assertEquals(0xFF0C96D4, drawn.getPixel((int) px(500), (int) px(508)));

        View frame = plate.findViewById(R.id.plate_single_view_zoom_frame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        // Going from 200 to 2000 asks for ten times the size; the test expects the scale to stop
        // at 4.
        pinch(frame, 200, 2000);
        assertEquals(4f, frame.getScaleX(), 0);
        assertEquals(4f, frame.getScaleY(), 0);

        drag(1000, -1000);
        // At scale 4 about its centre, the frame overhangs each side by (4 − 1) / 2 = 1.5 widths,
        // so the 1000 px drag is expected to stop there, and likewise upward.
        assertEquals(1.5f * frame.getWidth(), frame.getTranslationX(), 0.01);
        assertEquals(-1.5f * frame.getHeight(), frame.getTranslationY(), 0.01);

        // A fifth of the scale, 4 × 0.2 = 0.8, is expected to stop at 1.
        pinch(frame, 1000, 200);
        assertEquals(1f, frame.getScaleX(), 0);
        // At scale 1 there is no overhang, so any drag is expected to leave the translation at 0.
        drag(50, 50);
        assertEquals(0f, frame.getTranslationX(), 0);
        assertEquals(0f, frame.getTranslationY(), 0);

        // A plate whose image file is gone opens with its colonies and no image.
        assertTrue(new File(context().getFilesDir(), "plate_image_" + image).delete());
        // Opened again with the same extras; the count still comes from the database rows.
        plate = Robolectric.buildActivity(ActivitySinglePlate.class, plate.getIntent()).setup().get();
        idle();
        assertEquals("Colonies: 4", title());
    }

    @Test
    public void markModeStoresTappedColoniesAndCancelDropsThem() {
        shadowOf(plate).clickMenuItem(R.id.plate_single_view_button_mark);
        stretch();
        // A tap is a DOWN then an UP at the same point; py puts it on the plate square of the
        // stretched view.
        touch(colonyView, MotionEvent.ACTION_DOWN, px(100), py(900));
        touch(colonyView, MotionEvent.ACTION_UP, px(100), py(900));
        touch(colonyView, MotionEvent.ACTION_DOWN, px(900), py(100));
        touch(colonyView, MotionEvent.ACTION_UP, px(900), py(100));
        // The 4 stored colonies plus the two taps, shown before anything is saved.
        assertEquals("Colonies: 6", fragment.actionMode.getSubtitle().toString());

        accept();
        // The manual colony from setUp plus the two taps.
        assertEquals(3, queryLong("SELECT count(*) FROM ColoniesManual WHERE image_id=?", image));
        // Stored a marker's half width up and left of the tap, in the plate's units.
        assertEquals(1, queryLong("SELECT count(*) FROM ColoniesManual WHERE abs(xcoord - 100) < 20 AND abs(ycoord - 900) < 20"));
        // The plate's count becomes 6, and so does the set's average, as the set holds only this
        // plate.
        assertEquals(6, queryLong("SELECT count FROM Images WHERE _id=?", image));
        assertEquals(6, queryLong("SELECT avg_count FROM PlateSets WHERE _id=?", set));
        assertEquals("Colonies: 6", title());

        shadowOf(plate).clickMenuItem(R.id.plate_single_view_button_mark);
        touch(colonyView, MotionEvent.ACTION_DOWN, px(500), px(100));
        // A DOWN alone already adds a temporary colony, so the subtitle reads 7 before any UP.
        assertEquals("Colonies: 7", fragment.actionMode.getSubtitle().toString());
        // Finishing the action mode without accept cancels it: the temporary colony is dropped and
        // nothing is written.
        fragment.actionMode.finish();
        idle();
        assertEquals(0, colonyView.getTempColonies().size());
        assertEquals(3, queryLong("SELECT count(*) FROM ColoniesManual WHERE image_id=?", image));
        assertEquals("Colonies: 6", title());
    }

    private void stroke(int fromX, int fromY, int toX, int toY) {
        touch(colonyView, MotionEvent.ACTION_DOWN, px(fromX), py(fromY));
        for (int step = 1; step <= 10; step++) {
            touch(colonyView, MotionEvent.ACTION_MOVE,
                    px(fromX + (toX - fromX) * step / 10), py(fromY + (toY - fromY) * step / 10));
        }
        touch(colonyView, MotionEvent.ACTION_UP, px(toX), py(toY));
        idle();
        // The bitmap is thrown away; the call only makes the view draw once after the gesture, as
        // a device would.
        drawn();
    }

    /** Robolectric lays views out but never draws them: this is the frame a device would draw. */
    private Bitmap drawn() {
        Bitmap frame = Bitmap.createBitmap(colonyView.getWidth(), colonyView.getHeight(), Bitmap.Config.ARGB_8888);
        colonyView.draw(new Canvas(frame));
        return frame;
    }

    @Test
    public void maskModeFlagsAutoAndDeletesManualColoniesUnderStrokeCancelKeepsThem() {
        shadowOf(plate).clickMenuItem(R.id.plate_single_view_button_mask);
        // Crosses the colony at (200, 200), but the mode is cancelled below, so nothing may
        // change.
        stroke(150, 200, 250, 200);
        fragment.actionMode.finish();
        idle();
        assertTrue(colonyView.getMaskOvals().isEmpty());
        assertEquals(0, queryLong("SELECT count(*) FROM ColoniesAuto WHERE masked=1 AND xcoord=200"));
        assertEquals(4, colonyView.getCount());

        shadowOf(plate).clickMenuItem(R.id.plate_single_view_button_mask);
        stretch();
        // After stretch, py aims these strokes at the colony at (200, 200) and at the manual one
        // at (300, 700).
        stroke(150, 200, 250, 200);
        stroke(300, 650, 300, 750);
        accept();

        assertEquals(1, queryLong("SELECT masked FROM ColoniesAuto WHERE xcoord=200"));
        assertEquals(0, queryLong("SELECT masked FROM ColoniesAuto WHERE xcoord=500"));
        assertEquals(0, queryLong("SELECT count(*) FROM ColoniesManual WHERE image_id=?", image));
        // Of the four auto colonies, (600, 200) was masked in setUp and (200, 200) is masked now,
        // leaving two; the manual one is gone, so the count is 2.
        assertEquals(2, queryLong("SELECT count FROM Images WHERE _id=?", image));
        assertEquals(2, queryLong("SELECT avg_count FROM PlateSets WHERE _id=?", set));
        assertEquals("Colonies: 2", title());
    }

    @Test
    public void plateDeleterRemovesColoniesAndFilesOfOneImage() throws Exception {
        // A second plate in the same set, which the deleter must leave alone.
        long other = insertPlate(set, new int[][]{{100, 100}});

        // Runs on this thread through runTasksInline; idle() then runs what it posts.
        new AsyncPlateDeleter(image).execute(context());
        idle();

        assertEquals(0, queryLong("SELECT count(*) FROM ColoniesAuto WHERE image_id=?", image));
        assertEquals(0, queryLong("SELECT count(*) FROM ColoniesManual WHERE image_id=?", image));
        assertFalse(new File(context().getFilesDir(), "plate_image_" + image).exists());
        assertFalse(new File(context().getFilesDir(), "plate_thumb_" + image).exists());
        assertEquals(1, queryLong("SELECT count(*) FROM ColoniesAuto WHERE image_id=?", other));
        assertTrue(new File(context().getFilesDir(), "plate_image_" + other).exists());
    }
}
