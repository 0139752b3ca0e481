/*
 * Static helpers that the Robolectric tests call. Each database helper opens its own writable
 * connection through DatabaseHelper and closes it at once, so rows are committed before the
 * activity under test reads them. insertPlate builds on insert and insertColony and writes two
 * JPEG files named after the new row id. queryLong and queryString read one value back. touch and
 * mirrorFocus act on views of an activity already built.
 */
package com.ixsania.colonycounter;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Puts plate sets, plates and colonies into the app's own database and files, and drives the main
 * thread: background tasks run at once, and idle() runs what they post, frames and animations.
 */
class TestData {

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static void runTasksInline() {
        // AsyncTask work then runs on the calling thread during execute(); what it posts to the
        // main thread still waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        // Runs the main looper while moving its clock on by one second: messages due within that
        // second run, and later ones stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static SQLiteDatabase db() {
        // A new helper and connection on every call; callers close it, so each write is committed
        // before the next step.
        return new DatabaseHelper(context()).getWritableDatabase();
    }

    static long insert(String table, ContentValues cv) {
        try (SQLiteDatabase db = db()) {
            // The new row id, or -1 if the insert failed.
            return db.insert(table, null, cv);
        }
    }

    static long insertPlateset(String name, String note, long date, long avgCount) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("note", note);
        cv.put("date", date);
        cv.put("avg_count", avgCount);
        return insert("PlateSets", cv);
    }

    /** A plate with its image and thumb files and one unmasked auto colony per {x, y} pair. */
    static long insertPlate(long platesetId, int[][] autoColonies) throws IOException {
        ContentValues cv = new ContentValues();
        cv.put("plateset_id", platesetId);
        // The count covers every auto colony given, as all of them are inserted unmasked.
        cv.put("count", autoColonies.length);
        long imageId = insert("Images", cv);
        try (SQLiteDatabase db = db()) {
            // Set after the insert because the file name needs the new row id: id 7 gives
            // plate_image_7.
            db.execSQL("UPDATE Images SET image=? WHERE _id=?", new Object[]{"plate_image_" + imageId, imageId});
        }
        for (int[] colony : autoColonies) {
            insertColony("ColoniesAuto", imageId, colony[0], colony[1]);
        }
        // Circles of radius 8, the same 8 that insertColony stores as zcoord.
        writeFile("plate_image_" + imageId, colonyJpeg(1000, autoColonies, 8));
        // A 200 px thumb with no circles.
        writeFile("plate_thumb_" + imageId, colonyJpeg(200, new int[0][], 0));
        return imageId;
    }

    static void insertColony(String table, long imageId, int x, int y) {
        ContentValues cv = new ContentValues();
        cv.put("image_id", imageId);
        cv.put("xcoord", x);
        cv.put("ycoord", y);
        cv.put("zcoord", 8);
        // Only ColoniesAuto rows get a masked value here.
        if (table.equals("ColoniesAuto")) {
            cv.put("masked", 0);
        }
        insert(table, cv);
    }

    static void writeFile(String name, byte[] data) throws IOException {
        // MODE_PRIVATE replaces any file of that name in the app's files directory.
        try (FileOutputStream out = context().openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }

    /** A dark square picture of the given side with a bright filled circle at each {x, y}. */
    static byte[] colonyJpeg(int size, int[][] centres, int radius) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(20, 20, 20));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(240, 240, 220));
        for (int[] centre : centres) {
            canvas.drawCircle(centre[0], centre[1], radius, paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** A columns x rows grid of centres, spacing apart, starting at first. */
    static int[][] grid(int columns, int rows, int first, int spacing) {
        int[][] centres = new int[columns * rows][];
        for (int i = 0; i < centres.length; i++) {
            // Row-major order: in grid(3, 2, 100, 50), item 4 lies in column 4 % 3 = 1 and row 4 /
            // 3 = 1, giving {150, 150}.
            centres[i] = new int[]{first + (i % columns) * spacing, first + (i / columns) * spacing};
        }
        return centres;
    }

    static long queryLong(String sql, Object... args) {
        return Long.parseLong(queryString(sql, args));
    }

    static String queryString(String sql, Object... args) {
        String[] strings = new String[args.length];
        // rawQuery binds only strings, so ids go in as their decimal text.
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(args[i]);
        }
        try (SQLiteDatabase db = db(); Cursor cursor = db.rawQuery(sql, strings)) {
            // With no row, getString throws rather than returning a value.
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /**
     * Robolectric's getCurrentFocus answers only what a test sets: this sets the view that really
     * holds the focus in the activity's window, as Android would answer.
     */
    static View mirrorFocus(Activity activity) {
        // null when no view in the window holds the focus.
        View focused = activity.getWindow().getDecorView().findFocus();
        shadowOf(activity).setCurrentFocus(focused);
        return focused;
    }

    /** Sends one touch event to the view at a point in its own coordinates. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Sent straight to the view, so parent transforms such as the zoom frame's scale are not
        // applied.
        view.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool; it is not used after this.
        event.recycle();
    }
}
