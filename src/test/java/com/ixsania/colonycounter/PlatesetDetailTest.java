/*
 * Tests ActivityPlatesetDetail against one set with two plates of three and one colonies. It
 * covers how name edits are saved, with the AsyncTask executor swapped for a list so the test
 * decides when each queued save runs; the notes round trip through ActivityEditText for every way
 * of leaving it; the plate grid and taps on it; and long-press selection with deletion.
 * mirrorFocus's result is compared with the view expected to hold focus.
 */
package com.ixsania.colonycounter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.ixsania.colonycounter.TestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlatesetDetailTest {

    private long set;
    private long firstPlate;
    private long secondPlate;
    private ActivityPlatesetDetail detail;

    @Before
    public void setUp() throws Exception {
        runTasksInline();
        // The average argument 2 matches (3 + 1) / 2 for the two plates inserted next.
        set = insertPlateset("Dilution 1", "Incubated 24 h", 1_600_000_000_000L, 2);
        firstPlate = insertPlate(set, new int[][]{{100, 100}, {200, 200}, {300, 300}});
        secondPlate = insertPlate(set, new int[][]{{400, 400}});
        Intent intent = new Intent(context(), ActivityPlatesetDetail.class).putExtra("plateset_id", set);
        detail = Robolectric.buildActivity(ActivityPlatesetDetail.class, intent).setup().get();
        idle();
        // After setup the name field must hold focus.
        assertSame(detail.findViewById(R.id.plateset_detail_name), mirrorFocus(detail));
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private GridView grid() {
        return (GridView) detail.findViewById(R.id.plates_list_grid_view);
    }

    @Test
    public void detailShowsSetAndSavesNameOnEditorActionAndFocusLoss() {
        assertEquals("Dilution 1", text(R.id.plateset_detail_name));
        assertEquals("Incubated 24 h", text(R.id.plateset_detail_notes));
        assertEquals(new Date(1_600_000_000_000L).toString(), text(R.id.plateset_detail_date));
        assertEquals("2", text(R.id.plateset_detail_number_of_plates));
        assertEquals("2", text(R.id.plateset_detail_avg_count));

        EditText name = (EditText) detail.findViewById(R.id.plateset_detail_name);
        name.setText("Dilution 2");
        List<Runnable> tasks = new ArrayList<>();
        // Queued instead of run, so the test sees how many saves the editor action starts.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The focus loss that follows starts no second save beside the running one.
        assertEquals(1, tasks.size());
        // Inline execution is restored before the queued save runs, so any task that save starts
        // completes at once.
        runTasksInline();
        tasks.get(0).run();
        idle();
        assertEquals("Dilution 2", queryString("SELECT name FROM PlateSets WHERE _id=?", set));

        // Focus is taken again so clearFocus below is a real focus loss that triggers a save.
        name.requestFocus();
        name.setText("Dilution 3");
        tasks.clear();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        name.clearFocus();
        // A reload that starts before that save has closed its database still reads the set.
        detail.reloadPlateset();
        runTasksInline();
        // Runs the save queued by clearFocus and the reload's tasks in the order they were queued.
        tasks.forEach(Runnable::run);
        idle();
        assertEquals("Dilution 3", queryString("SELECT name FROM PlateSets WHERE _id=?", set));
        assertEquals("2", text(R.id.plateset_detail_number_of_plates));
    }

    @Test
    public void notesEditorReturnsTextByDoneUpAndBack() {
        // The notes editor must hand back its text on all three exits.
        String[] exits = {"done", "up", "back"};
        for (String exit : exits) {
            detail.findViewById(R.id.plateset_detail_notes).performClick();
            Intent request = shadowOf(detail).getNextStartedActivityForResult().intent;
            // The editor opens with the current notes in the notes extra.
            assertEquals(text(R.id.plateset_detail_notes), request.getStringExtra("notes"));
            ActivityEditText editor =
                    Robolectric.buildActivity(ActivityEditText.class, request).setup().get();
            EditText field = (EditText) editor.findViewById(R.id.edit_text);
            assertSame(field, mirrorFocus(editor));
            field.setText("Notes by " + exit);
            switch (exit) {
                case "done":
                    shadowOf(editor).clickMenuItem(R.id.action_edit_text_done);
                    break;
                case "up":
                    shadowOf(editor).clickMenuItem(android.R.id.home);
                    break;
                default:
                    editor.onBackPressed();
            }
            assertTrue(editor.isFinishing());
            // Robolectric does not pass results between activities, so the editor's result code
            // and intent are handed back directly.
            shadowOf(detail).receiveResult(request, shadowOf(editor).getResultCode(),
                    shadowOf(editor).getResultIntent());
            idle();
            assertEquals("Notes by " + exit, text(R.id.plateset_detail_notes));
            assertEquals("Notes by " + exit, queryString("SELECT note FROM PlateSets WHERE _id=?", set));
            // Each save also shows a toast.
            assertEquals("Notes saved", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void gridShowsThumbsAndCountsAndTapOpensPlate() {
        assertEquals(2, grid().getChildCount());
        View first = grid().getChildAt(0);
        // Each grid cell shows its plate's colony count, three for the first plate.
        assertEquals("3", ((TextView) first.findViewById(R.id.platelist_list_item_count)).getText());
        ImageView thumb = (ImageView) first.findViewById(R.id.platelist_list_item_image);
        assertEquals(200, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

        // A tap on position 1 opens the second plate with both ids in the intent.
        grid().performItemClick(grid().getChildAt(1), 1, 1);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(ActivitySinglePlate.class.getName(), next.getComponent().getClassName());
        assertEquals(secondPlate, next.getLongExtra("image_id", -1));
        assertEquals(set, next.getLongExtra("plateset_id", -1));
    }

    @Test
    public void longPressSelectsAndDeleteRemovesCheckedPlates() {
        View first = grid().getChildAt(0);
        // Down and up share one down time; the idle between them is what lets the press be taken
        // as long rather than as a tap.
        long down = SystemClock.uptimeMillis();
        grid().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                first.getX() + 10, first.getY() + 10, 0));
        idle();
        grid().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, first.getX() + 10, first.getY() + 10, 0));
        idle();
        // Only the long-pressed plate shows its checkbox.
        assertEquals(View.VISIBLE,
                grid().getChildAt(0).findViewById(R.id.platelist_list_item_checkbox).getVisibility());
        assertEquals(View.INVISIBLE,
                grid().getChildAt(1).findViewById(R.id.platelist_list_item_checkbox).getVisibility());

        // Deleting removes the checked plate's row, colonies and files, and the average is
        // recomputed from the one plate left with one colony, giving 1.
        detail.findViewById(R.id.action_delete_plates).performClick();
        idle();

        assertEquals(1, grid().getCount());
        assertEquals(0, queryLong("SELECT count(*) FROM Images WHERE _id=?", firstPlate));
        assertEquals(0, queryLong("SELECT count(*) FROM ColoniesAuto WHERE image_id=?", firstPlate));
        assertFalse(new File(context().getFilesDir(), "plate_image_" + firstPlate).exists());
        assertFalse(new File(context().getFilesDir(), "plate_thumb_" + firstPlate).exists());
        assertEquals(1, queryLong("SELECT avg_count FROM PlateSets WHERE _id=?", set));
        assertEquals("1", text(R.id.plateset_detail_avg_count));
        // Selection mode ends after deletion, hiding the checkbox again.
        assertEquals(View.INVISIBLE,
                grid().getChildAt(0).findViewById(R.id.platelist_list_item_checkbox).getVisibility());
    }
}
