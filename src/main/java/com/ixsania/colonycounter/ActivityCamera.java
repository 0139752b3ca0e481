/*
 * Ties the camera's lifetime to the activity's resumed state and the preview's to the surface's.
 * onResume opens the camera once the permission is held, onPause stops and releases it, and the
 * surface callbacks record or clear the holder. Camera and holder are shared fields, and the
 * preview starts from whichever of openCamera and surfaceCreated finds the other already set, so
 * the two may arrive in either order.
 */
package com.ixsania.colonycounter;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * Shows the camera preview for a new plate of the set in the "plateset_id" extra. The button takes
 * a JPEG picture, which AsyncImageSaver crops to the preview's aspect, stores and analyses before
 * the new plate opens. The screen is held in portrait, so preview and picture are turned by 90
 * degrees.
 */
public class ActivityCamera extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final int CAMERA_PERMISSION_REQUEST = 1;
    /**
     * Degrees used both for the JPEG rotation and for the preview display, so the picture and what
     * the portrait screen shows are turned the same way.
     */
    private static final int PORTRAIT_ROTATION = 90;

    /**
     * Null while paused or before the permission is granted; the take-picture button checks it, so
     * a tap then does nothing.
     */
    private Camera camera;
    private SurfaceView previewView;
    /** Set while the preview surface exists. */
    private SurfaceHolder previewHolder;
    private long platesetId;
    private DatabaseHelper dbHelper;
    /**
     * Keeps onResume from asking again when the permission dialog itself pauses and resumes the
     * activity. It is not saved in the instance state, so a recreated activity may ask once more.
     */
    private boolean permissionRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        platesetId = getIntent().getLongExtra("plateset_id", 0L);
        dbHelper = new DatabaseHelper(getApplicationContext());

        previewView = (SurfaceView) findViewById(R.id.camera_preview);
        previewView.getHolder().addCallback(this);

        findViewById(R.id.camera_take_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera != null) {
                    camera.takePicture(null, null, new JpegCallback());
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a permission revoked while the activity was in the
        // background is caught before Camera.open.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else if (!permissionRequested) {
            permissionRequested = true;
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without the camera there is nothing to show; a granted permission opens it in onResume.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Nulled so onClick and surfaceCreated see no camera until the next onResume opens a
            // fresh one.
            camera = null;
        }
    }

    private void openCamera() {
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // setRotation turns the JPEG the camera returns, while setDisplayOrientation turns only
        // the on-screen preview, so both are needed.
        parameters.setRotation(PORTRAIT_ROTATION);
        camera.setParameters(parameters);
        camera.setDisplayOrientation(PORTRAIT_ROTATION);
        // The surface outlives a pause that does not stop the activity.
        if (previewHolder != null) {
            startPreview(previewHolder);
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // A failed preview only logs; the activity stays open with an empty surface.
            Log.e("DEBUG", "Camera preview failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stored before anything else so that a camera opened later can start its preview on this
        // holder.
        previewHolder = holder;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so a later openCamera does not hand the camera a destroyed surface; the camera
        // itself is released in onPause.
        previewHolder = null;
    }

    private class JpegCallback implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera takingCamera) {
            // The preview stops with the picture; it starts again for the next plate.
            takingCamera.startPreview();
            new AsyncImageSaver(dbHelper, previewView.getHeight(), previewView.getWidth(),
                    platesetId, ActivityCamera.this).execute(data);
        }
    }
}
