/*
 * Recounts the colonies of one image in the background, stores that number in the image's count
 * column, then starts AsyncColonyAverageCalculator for the owning plate set. The count is the
 * unmasked rows in ColoniesAuto plus every row in ColoniesManual whose image_id equals the plate
 * id. The plate id is also the _id matched in Images, so it is the image row id.
 */
package com.ixsania.colonycounter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

public class AsyncColonyCountUpdater extends AsyncTask<Activity, Void, Context> {
    private long targetPlate;
    private long targetPlateset;
    private Activity activity;

    public AsyncColonyCountUpdater(long plateId, long platesetId) {
        targetPlate = plateId;
        targetPlateset = platesetId;
    }

    @Override
    protected Context doInBackground(Activity... params) {
        activity = params[0];
        //initialize db helper
        DatabaseHelper dbHelper = new DatabaseHelper(activity.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //count colonies on plate
        long colonyCount = 0;

        //get auto colonies
        String[] projectionAuto = {"image_id"};
        // masked=0 drops auto colonies the user has masked; the manual colonies counted below have
        // no such filter.
        Cursor resultAuto = db.query("ColoniesAuto", projectionAuto, "image_id" + "=" + Long.toString(targetPlate) + " AND " + "masked" + "=" + "0", null, null, null, null);
        colonyCount += resultAuto.getCount();
        resultAuto.close();

        //get manual colonies
        String[] projectionManual = {"image_id"};
        Cursor resultManual = db.query("ColoniesManual", projectionManual, "image_id" + "=" + Long.toString(targetPlate), null, null, null, null);
        colonyCount += resultManual.getCount();
        resultManual.close();

        //update db entry
        ContentValues cv = new ContentValues();
        cv.put("count", colonyCount);
        String selection = "_id" + " LIKE ?";
        String[] selectionArgs = {String.valueOf(targetPlate)};
        db.update("Images", cv, selection, selectionArgs);
        db.close();

        return activity.getApplicationContext();
    }

    @Override
    protected void onPostExecute(Context aContext) {
        super.onPostExecute(aContext);
        // Chained from onPostExecute, so the plate-set average is recomputed only after this
        // image's count has been written and the database closed. The same activity is passed on
        // so the detail screen can be refreshed.
        AsyncColonyAverageCalculator colonyAverageCalculator = new AsyncColonyAverageCalculator(targetPlateset);
        colonyAverageCalculator.execute(activity);
    }
}
