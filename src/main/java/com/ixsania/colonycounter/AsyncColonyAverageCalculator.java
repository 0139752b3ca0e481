/*
 * Recomputes the average colony count of one plate set in the background, then refreshes the
 * plate-set detail screen. doInBackground collects the ids of all Images rows in the set. For each
 * id it counts the unmasked rows of ColoniesAuto and all rows of ColoniesManual, divides the sum
 * by the image count rounding up, and writes the result to the set's avg_count column. The
 * activity passed to execute is kept in a field so that onPostExecute, which runs after the
 * database work, can call reloadPlateset on it.
 */
package com.ixsania.colonycounter;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

public class AsyncColonyAverageCalculator extends AsyncTask<Activity, Void, Void> {
    private long targetPlateset;
    private Activity activity;

    public AsyncColonyAverageCalculator(long platesetId) {
        targetPlateset = platesetId;
    }

    @Override
    protected Void doInBackground(Activity... params) {
        activity = params[0];

        //initialize db helper
        DatabaseHelper dbHelper = new DatabaseHelper(activity.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //count colonies in plates in plateset
        long imgCount;
        long colonyCount = 0;

        //query images with plateset_id = this plateset
        String[] projection = {"plateset_id", "_id"};
        Cursor result = db.query("Images", projection, "plateset_id" + "=" + Long.toString(targetPlateset), null, null, null, null);

        //process each row into array
        imgCount = result.getCount();
        // The cursor starts before its first row, so each moveToNext in the loop steps onto the
        // row read next, and the array holds exactly getCount ids.
        long[] imageIds = new long[(int) imgCount];
        for (int i = 0; i < imgCount; i++) {
            result.moveToNext();
            int imageIdIndex = result.getColumnIndex("_id");
            imageIds[i] = result.getLong(imageIdIndex);
        }
        result.close();

        for (int i = 0; i < imgCount; i++) {
            //get auto colonies
            String[] projectionAuto = {"image_id"};
            Cursor resultAuto = db.query("ColoniesAuto", projectionAuto, "image_id" + "=" + Long.toString(imageIds[i]) + " AND " + "masked" + "=" + "0", null, null, null, null);
            colonyCount += resultAuto.getCount();
            resultAuto.close();

            //get manual colonies
            String[] projectionManual = {"image_id"};
            Cursor resultManual = db.query("ColoniesManual", projectionManual, "image_id" + "=" + Long.toString(imageIds[i]), null, null, null, null);
            colonyCount += resultManual.getCount();
            resultManual.close();
        }

        long avgCount = 0;
        // An empty plate set skips the division and stores 0.
        if (imgCount != 0) {
            // Ceiling of a float quotient: for example, 7 colonies over 2 images gives 3.5 and
            // stores 4.
            avgCount = (long) Math.ceil(((float) colonyCount / (float) imgCount));
        }

        //update plateset in db
        ContentValues cv = new ContentValues();
        cv.put("avg_count", avgCount);
        String selection1 = "_id" + " LIKE ?";
        String[] selectionArgs = {String.valueOf(targetPlateset)};
        db.update("PlateSets", cv, selection1, selectionArgs);
        db.close();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        //update text views
        if (this.activity.getClass() == ActivityPlatesetDetail.class) {
            ActivityPlatesetDetail platesetDetailActivity = (ActivityPlatesetDetail) activity;
            platesetDetailActivity.reloadPlateset();
        }
        super.onPostExecute(aVoid);
    }
}
