/*
 * Finds round colonies in a plate photo with OpenCV and hands the result on for saving.
 * doInBackground scales the bitmap to an analysisSize square and converts it to a grayscale
 * matrix. It then applies an elliptical erosion followed by a dilation, blurs the result, and runs
 * the Hough gradient circle detector using bounds from HoughCircleParameters. onPostExecute passes
 * the detected circles to AsyncAnalysisSaver, together with the image row id, plate set id and
 * activity given to the constructor.
 */
package com.ixsania.colonycounter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class AsyncImageAnalyzer extends AsyncTask<Bitmap, Void, Point3[]> {
    /**
     * Both target dimensions use this value, so non-square input is stretched; detected circle
     * coordinates are in this 1000 by 1000 pixel space.
     */
    public static final long analysisSize = 1000;

    private DatabaseHelper dbHelper;
    private long savedRowId;
    private long platesetId;
    private Activity activity;

    static {
        // Loads the OpenCV native library when the class is first initialised, before any Mat is
        // created.
        System.loadLibrary("opencv_java3");
    }

    public AsyncImageAnalyzer(DatabaseHelper dbHelper, long savedRowId, long platesetId, Activity activity) {
        this.dbHelper = dbHelper;
        this.savedRowId = savedRowId;
        this.platesetId = platesetId;
        this.activity = activity;
    }

    @Override
    protected Point3[] doInBackground(Bitmap... params) {
        Bitmap imgBmp = params[0];
        // getResizedBitmap recycles the passed bitmap unless it returns that same bitmap, so the
        // caller's bitmap must not be drawn after execute.
        imgBmp = getResizedBitmap(imgBmp, (int) analysisSize, (int) analysisSize);

        //convert bmp to mat
        Log.d("DEBUG", "Analyzing image...");
        Mat mat = new Mat(imgBmp.getHeight(), imgBmp.getWidth(), CvType.CV_8U, new Scalar(4));
        // bitmapToMat accepts ARGB_8888 input, so a mutable copy in that format is converted, and
        // the matrix ends up with four channels.
        Utils.bitmapToMat(imgBmp.copy(Bitmap.Config.ARGB_8888, true), mat);

        //convert to grayscale
        Mat grayFrame = new Mat(imgBmp.getHeight(), imgBmp.getWidth(), CvType.CV_8U, new Scalar(4));
        Imgproc.cvtColor(mat, grayFrame, Imgproc.COLOR_RGB2GRAY, 4);

        // The colour matrix is freed right after conversion, since only the gray one is used from
        // here on.
        mat.release();
        //create morphological element
        Mat erodeElement = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE,
                new Size(2 * HoughCircleParameters.kErosionSize + 1, 2 * HoughCircleParameters.kErosionSize + 1),
                new Point(HoughCircleParameters.kErosionSize, HoughCircleParameters.kErosionSize));
        // Each element is an ellipse with side 2k+1 anchored at its centre k; for example, a size
        // of 2 gives a 5 by 5 element anchored at (2, 2).
        Mat dilationElement = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE,
                new Size(2 * HoughCircleParameters.kDilationSize + 1, 2 * HoughCircleParameters.kDilationSize + 1),
                new Point(HoughCircleParameters.kDilationSize, HoughCircleParameters.kDilationSize));
        //perform morphological operation
        Imgproc.erode(grayFrame, grayFrame, erodeElement);
        // Dilating after the erosion above removes bright specks smaller than the elements while
        // roughly restoring larger blobs.
        Imgproc.dilate(grayFrame, grayFrame, dilationElement);

        //perform blur
        Imgproc.GaussianBlur(grayFrame, grayFrame,
                new Size(HoughCircleParameters.kGaussianSize, HoughCircleParameters.kGaussianSize), 2.0, 2.0);

        //find circles
        MatOfPoint3f circles = new MatOfPoint3f();
        // The minimum centre distance is rows/64 in integer division, which is 15 pixels for a
        // 1000-row image. 100 is the upper edge threshold and 25 is the accumulator threshold;
        // lower values accept more circles.
        Imgproc.HoughCircles(grayFrame, circles, Imgproc.CV_HOUGH_GRADIENT, HoughCircleParameters.kDP,
                grayFrame.rows() / 64, 100.0, 25.0,
                HoughCircleParameters.kMinimumRadius, HoughCircleParameters.kMaximumRadius);
        Log.d("DEBUG", "Counted " + Long.toString(Math.round(circles.size().width)) + " circles.");

        return circles.toArray();
    }

    @Override
    protected void onPostExecute(Point3[] circles) {
        super.onPostExecute(circles);
        AsyncAnalysisSaver saveTask = new AsyncAnalysisSaver(dbHelper, savedRowId, platesetId, activity);
        saveTask.execute(circles);
    }

    //resize bmp
    private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // For a 2250 pixel square, each factor is 1000/2250, about 0.444.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        // The source bitmap is recycled, so callers must not use it after this call. An immutable
        // bitmap that already has the new size comes back itself and must stay usable.
        if (resizedBitmap != bm) {
            bm.recycle();
        }
        return resizedBitmap;
    }
}
