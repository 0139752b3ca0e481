/*
 * Turns a captured JPEG into a stored plate image and starts its analysis. doInBackground reads
 * the EXIF orientation, rotates the decoded bitmap to match, and crops the centred square that the
 * camera preview showed. It writes a full JPEG and a 200 by 200 thumbnail to the app's private
 * files, under names built from a new Images row id, then records the full image's file name in
 * that row. The row id is kept in savedRowId so that onPostExecute can pass it, with the cropped
 * bitmap, to AsyncImageAnalyzer.
 */
package com.ixsania.colonycounter;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.Log;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AsyncImageSaver extends AsyncTask<byte[], Void, Bitmap> {
    private DatabaseHelper dbHelper;
    private long platesetId;
    private int previewHeight;
    private int previewWidth;
    private Activity activity;
    private long savedRowId;

    public AsyncImageSaver(DatabaseHelper dbHelper, int previewHeight, int previewWidth, long platesetId, Activity activity) {
        this.dbHelper = dbHelper;
        this.previewHeight = previewHeight;
        this.previewWidth = previewWidth;
        this.platesetId = platesetId;
        this.activity = activity;
    }

    @Override
    protected Bitmap doInBackground(byte[]... params) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        byte[] imageData = params[0];
        Bitmap imageBmp;
        // -1 matches none of the rotation cases below, so it means the picture is used as decoded.
        int exifOrientation = -1;

        //detect exif orientation
        ByteArrayInputStream imageDataInputStream = new ByteArrayInputStream(imageData);
        // Any failure while reading the metadata, including a picture with no IFD0 directory, is
        // caught and leaves the orientation at -1.
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(imageDataInputStream);
            ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                exifOrientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            } else {
                Log.d("debug", "Unable to detect exif orientation.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //rotate pictures
        Matrix matrixForRotation = new Matrix();
        // Only the three rotation tags turn the picture; normal and mirrored orientations leave
        // the matrix as identity.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrixForRotation.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrixForRotation.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrixForRotation.postRotate(270);
                break;
        }

        //convert byte array to bitmap and rotate
        Bitmap imageBmpPreRotate = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if ((exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) || (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) || (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)) {
            // The last argument enables filtering while the pixels are rotated.
            imageBmp = Bitmap.createBitmap(imageBmpPreRotate, 0, 0, imageBmpPreRotate.getWidth(), imageBmpPreRotate.getHeight(), matrixForRotation, true);
        } else {
            imageBmp = imageBmpPreRotate;
        }
        int pictureWidth = imageBmp.getWidth();
        int pictureHeight = imageBmp.getHeight();
        int finalPicPreviewWidth, finalPicPreviewHeight;

        //transform bitmap to correct aspect ratio
        finalPicPreviewWidth = pictureWidth;
        // Keeps the full picture width and gives the height the preview's aspect ratio. For
        // example, a 3000 by 4000 picture with a 1600 wide, 1200 high preview gives a height of
        // 1200 × 3000/1600 = 2250.
        finalPicPreviewHeight = (int) (previewHeight * ((double) pictureWidth / previewWidth));
        // This applies when the scaled height is taller than the picture; the region then takes
        // the full height. For example, a 3000 by 2000 picture with a 1200 wide, 1600 high preview
        // becomes a 1500 by 2000 region.
        if (finalPicPreviewWidth > pictureWidth || finalPicPreviewHeight > pictureHeight) {
            finalPicPreviewHeight = pictureHeight;
            finalPicPreviewWidth = (int) (previewWidth * ((double) pictureHeight / previewHeight));
        }
        int pixels[];
        int xOffset, yOffset;
        int squareLength;

        // The crop is the largest square centred in that region, which is centred in the picture,
        // with the region's shorter side as its edge. In the example, the side is 2250 with
        // xOffset (3000-2250)/2 = 375 and yOffset (4000-2250)/2 = 875.
        if (finalPicPreviewHeight > finalPicPreviewWidth) {
            pixels = new int[finalPicPreviewWidth * finalPicPreviewWidth];
            xOffset = (pictureWidth - finalPicPreviewWidth) / 2;
            yOffset = (pictureHeight - finalPicPreviewWidth) / 2;
            squareLength = finalPicPreviewWidth;
            // The stride equals the square side, so the array holds the square row after row with
            // no padding.
            imageBmp.getPixels(pixels, 0, finalPicPreviewWidth, xOffset, yOffset, squareLength, squareLength);
        } else {
            pixels = new int[finalPicPreviewHeight * finalPicPreviewHeight];
            xOffset = (pictureWidth - finalPicPreviewHeight) / 2;
            yOffset = (pictureHeight - finalPicPreviewHeight) / 2;
            squareLength = finalPicPreviewHeight;
            imageBmp.getPixels(pixels, 0, finalPicPreviewHeight, xOffset, yOffset, squareLength, squareLength);
        }

        // The cropped square replaces the rotated bitmap and is what gets saved, thumbnailed and
        // analysed.
        imageBmp = Bitmap.createBitmap(pixels, squareLength, squareLength, imageBmp.getConfig());

        //convert back to image and save
        ByteArrayOutputStream imageOutStream = new ByteArrayOutputStream();
        // Quality 100 keeps JPEG loss as low as the encoder allows.
        imageBmp.compress(Bitmap.CompressFormat.JPEG, 100, imageOutStream);
        imageData = imageOutStream.toByteArray();

        //create new row in db
        ContentValues cv = new ContentValues();
        cv.put("plateset_id", platesetId);
        // The file names depend on the row id, which exists only after the insert, so the image
        // column starts empty and is filled by the update at the end.
        cv.put("image", "");
        long newRowId = db.insert("Images", null, cv);

        // AsyncPlateDeleter removes files by these same prefixes and row id, so the two naming
        // schemes must stay in step.
        String fullImagePath = "plate_image_" + Long.toString(newRowId);
        String thumbImagePath = "plate_thumb_" + Long.toString(newRowId);

        //save image
        boolean exportSuccess = false;
        FileOutputStream fileOutputStream = null;
        try {
            // If the file cannot be opened, nothing is written, but the row still receives this
            // path afterwards.
            fileOutputStream = activity.openFileOutput(fullImagePath, activity.MODE_PRIVATE);
            exportSuccess = true;
        } catch (FileNotFoundException e) {
        }
        if (exportSuccess) {
            try {
                // On a write failure the stream is still closed and the error is dropped.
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

        // Stored in a field because onPostExecute receives only the bitmap and needs the row id
        // for the analyzer.
        savedRowId = newRowId;

        db.close();

        return imageBmp;
    }

    @Override
    protected void onPostExecute(Bitmap imgBmp) {
        super.onPostExecute(imgBmp);
        AsyncImageAnalyzer imageAnalyzer = new AsyncImageAnalyzer(dbHelper, savedRowId, platesetId, activity);
        // The analyzer may recycle this bitmap while resizing it, so it must not be reused here
        // afterwards.
        imageAnalyzer.execute(imgBmp);
    }
}
