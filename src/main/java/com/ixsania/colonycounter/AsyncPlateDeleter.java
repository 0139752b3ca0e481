/*
 * Removes, in the background, the colonies and image files that belong to one Images row id. Rows
 * whose image_id matches are deleted from ColoniesAuto and ColoniesManual, and the database is
 * closed. Then the plate_image_ and plate_thumb_ files named by that id are deleted from the app's
 * private files directory.
 */
package com.ixsania.colonycounter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.File;

public class AsyncPlateDeleter extends AsyncTask<Context, Void, Void> {
    private long targetPlate;

    public AsyncPlateDeleter(long plateId) {
        targetPlate = plateId;
    }

    @Override
    protected Void doInBackground(Context... params) {
        //initialize db helper
        DatabaseHelper dbHelper = new DatabaseHelper(params[0]);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //delete auto colonies
        String selectionAuto = "image_id" + " LIKE ?";
        String[] selectionArgsAuto = {String.valueOf(targetPlate)};
        db.delete("ColoniesAuto", selectionAuto, selectionArgsAuto);

        //delete manual colonies
        String selectionManual = "image_id" + " LIKE ?";
        // Reuses the auto selection arguments, which hold the same id.
        db.delete("ColoniesManual", selectionManual, selectionArgsAuto);
        db.close();

        //delete images from the app's private files directory
        File deleteThis = new File(params[0].getFilesDir(), "plate_image_" + Long.toString(targetPlate));
        // File.delete returns false for an absent file, and the result is ignored, so a plate
        // whose files were never written still completes.
        deleteThis.delete();
        deleteThis = new File(params[0].getFilesDir(), "plate_thumb_" + Long.toString(targetPlate));
        deleteThis.delete();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}
