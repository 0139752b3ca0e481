/*
 * Imports a picture from a content Uri as a stored plate image and starts its analysis.
 * doInBackground decodes the stream and crops the centred square whose edge is the shorter side.
 * It writes a full JPEG and a 200 by 200 thumbnail to the app's private files, under names built
 * from a new Images row id, and records the file name in that row's image column. Unless decoding
 * failed, onPostExecute passes the cropped bitmap and the row id kept in savedRowId to
 * AsyncImageAnalyzer.
 */
package com.ixsania.colonycounter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AsyncImageSaverFromUri extends AsyncTask<Uri, Void, Bitmap> {
    private DatabaseHelper dbHelper;
    private long platesetId;
    private int previewHeight;
    private int previewWidth;
    private Activity activity;
    private long savedRowId;

    public AsyncImageSaverFromUri(DatabaseHelper dbHelper, long platesetId, Activity activity) {
        this.dbHelper = dbHelper;
        this.platesetId = platesetId;
        this.activity = activity;
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri imageURI = params[0];
        ContentResolver cR = activity.getContentResolver();

        Bitmap imageBmp = null;
        try {
            // decodeStream returns null, rather than throwing, for bytes it cannot decode.
            InputStream imageStream = cR.openInputStream(imageURI);
            imageBmp = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Content that cannot be opened or decoded adds no plate.
        if (imageBmp == null) {
            // The database is closed here too, because this early return skips the close at the
            // end.
            db.close();
            return null;
        }

        // The preview size is taken from the picture itself, so the aspect step below keeps the
        // whole picture as the region, and the crop is simply the centred square with the shorter
        // side as its edge.
        previewHeight = imageBmp.getHeight();
        previewWidth = imageBmp.getWidth();
        int pictureWidth = imageBmp.getWidth();
        int pictureHeight = imageBmp.getHeight();
        int finalPicPreviewWidth, finalPicPreviewHeight;

        //transform bitmap to correct aspect ratio
        finalPicPreviewWidth = pictureWidth;
        finalPicPreviewHeight = (int) (previewHeight * ((double) pictureWidth / previewWidth));
        if (finalPicPreviewWidth > pictureWidth || finalPicPreviewHeight > pictureHeight) {
            finalPicPreviewHeight = pictureHeight;
            finalPicPreviewWidth = (int) (previewWidth * ((double) pictureHeight / previewHeight));
        }
        int pixels[];
        int xOffset, yOffset;
        int squareLength;

        // For example, a 3000 by 4000 picture gives a 3000 square at xOffset 0 and yOffset
        // (4000-3000)/2 = 500; a 4000 by 3000 picture gives xOffset 500 and yOffset 0.
        if (finalPicPreviewHeight > finalPicPreviewWidth) {
            pixels = new int[finalPicPreviewWidth * finalPicPreviewWidth];
            xOffset = (pictureWidth - finalPicPreviewWidth) / 2;
            yOffset = (finalPicPreviewHeight - finalPicPreviewWidth) / 2;
            squareLength = finalPicPreviewWidth;
            // The stride equals the square side, so the pixels are packed row after row.
            imageBmp.getPixels(pixels, 0, finalPicPreviewWidth, xOffset, yOffset, squareLength, squareLength);
        } else {
            pixels = new int[finalPicPreviewHeight * finalPicPreviewHeight];
            xOffset = (finalPicPreviewWidth - finalPicPreviewHeight) / 2;
            yOffset = (pictureHeight - finalPicPreviewHeight) / 2;
            squareLength = finalPicPreviewHeight;
            imageBmp.getPixels(pixels, 0, finalPicPreviewHeight, xOffset, yOffset, squareLength, squareLength);
        }

        // Built from the pixel array with the source bitmap's config; this square is what gets
        // saved, thumbnailed and analysed.
        imageBmp = Bitmap.createBitmap(pixels, squareLength, squareLength, imageBmp.getConfig());

        //convert back to image and save
        ByteArrayOutputStream imageOutStream = new ByteArrayOutputStream();
        imageBmp.compress(Bitmap.CompressFormat.JPEG, 100, imageOutStream);
        byte[] imageData = imageOutStream.toByteArray();

        //create new row in db
        ContentValues cv = new ContentValues();
        cv.put("plateset_id", platesetId);
        // The path depends on the new row id, so the image column starts empty and is filled by
        // the update near the end.
        cv.put("image", "");
        long newRowId = db.insert("Images", null, cv);

        // AsyncPlateDeleter deletes files by these same prefixes and row id.
        String fullImagePath = "plate_image_" + Long.toString(newRowId);
        String thumbImagePath = "plate_thumb_" + Long.toString(newRowId);

        //save image
        boolean exportSuccess = false;
        FileOutputStream fileOutputStream = null;
        try {
            // If opening fails, nothing is written, but the row still records this path.
            fileOutputStream = activity.openFileOutput(fullImagePath, activity.MODE_PRIVATE);
            exportSuccess = true;
        } catch (FileNotFoundException e) {
        }
        if (exportSuccess) {
            try {
                fileOutputStream.write(imageData);
                fileOutputStream.close();
            } catch (IOException e) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        //create thumbnail
        Bitmap imageThumb = ThumbnailUtils.extractThumbnail(imageBmp, 200, 200);
        // The square crop is only scaled by extractThumbnail, to 200 by 200, before being encoded
        // here.
        ByteArrayOutputStream imageThumbOutStream = new ByteArrayOutputStream();
        imageThumb.compress(Bitmap.CompressFormat.JPEG, 100, imageThumbOutStream);
        imageData = imageThumbOutStream.toByteArray();

        //save thumbnail
        exportSuccess = false;
        fileOutputStream = null;
        try {
            fileOutputStream = activity.openFileOutput(thumbImagePath, activity.MODE_PRIVATE);
            exportSuccess = true;
        } catch (FileNotFoundException e) {
        }
        if (exportSuccess) {
            try {
                fileOutputStream.write(imageData);
                fileOutputStream.close();
            } catch (IOException e) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        //update plate info with image path
        ContentValues cv1 = new ContentValues();
        cv1.put("image", fullImagePath);
        String selection1 = "_id" + " LIKE ?";
        String[] selectionArgs = {String.valueOf(newRowId)};
        db.update("Images", cv1, selection1, selectionArgs);

        // Kept in a field because onPostExecute receives only the bitmap.
        savedRowId = newRowId;

        db.close();

        return imageBmp;
    }

    @Override
    protected void onPostExecute(Bitmap imgBmp) {
        super.onPostExecute(imgBmp);
        // A null result means no row or files were written, so no analysis starts.
        if (imgBmp == null) {
            return;
        }
        AsyncImageAnalyzer imageAnalyzer = new AsyncImageAnalyzer(dbHelper, savedRowId, platesetId, activity);
        imageAnalyzer.execute(imgBmp);
    }
}
