/*
 * Stores the result of a colony analysis for one image. In the background it writes one
 * ColoniesAuto row per detected circle, taking x, y and z from the Point3 and setting masked to 0.
 * It then sets that image's count to the number of circles. Back on the UI thread it starts
 * recomputing the plate set's average count and opens the single-plate view for the image.
 */
package com.ixsania.colonycounter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import org.opencv.core.Point3;

public class AsyncAnalysisSaver extends AsyncTask<Point3[], Void, Void> {

    private DatabaseHelper dbHelper;
    private long savedRowId;
    private long platesetId;
    private Activity activity;

    public AsyncAnalysisSaver(
            DatabaseHelper dbHelper, long savedRowId, long platesetId, Activity activity) {

        this.dbHelper = dbHelper;
        this.savedRowId = savedRowId;
        this.platesetId = platesetId;
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Point3[]... params) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Only the first array passed to execute is used. An empty array inserts no rows and sets
        // the count to 0.
        Point3[] circles = params[0];

        // Update ColoniesAuto with entries
        for (int i = 0; i < circles.length; i++) {
            Log.d("DEBUG", "Circle coords: " +
                    Double.toString(circles[i].x) + ", " + Double.toString(circles[i].y));

            ContentValues cv = new ContentValues();
            cv.put("image_id", savedRowId);
            cv.put("masked", 0);
            cv.put("xcoord", circles[i].x);
            cv.put("ycoord", circles[i].y);
            cv.put("zcoord", circles[i].z);

            db.insert("ColoniesAuto", null, cv);
        }

        // Update count in images
        ContentValues cv = new ContentValues();
        // Equals the number of insert attempts above: three circles give a count of 3.
        cv.put("count", circles.length);

        String selection = "_id LIKE ?";
        String [] selectionArgs = { String.valueOf(savedRowId) };

        db.update(
                "Images",
                cv,
                selection,
                selectionArgs);

        db.close();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Update plateset average count
        new AsyncColonyAverageCalculator(platesetId).execute(activity);

        // Launch the single plate view
        Intent intent = new Intent(activity.getApplicationContext(), ActivitySinglePlate.class);
        // These are the extras that ActivitySinglePlate reads in onCreate.
        intent.putExtra("image_id", savedRowId);
        intent.putExtra("plateset_id", platesetId);
        activity.startActivity(intent);
    }
}
