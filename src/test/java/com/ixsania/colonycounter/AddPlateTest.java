/*
 * Drives both ways of adding a plate end to end under Robolectric: a picture from ActivityCamera,
 * whose camera is ShadowFileCamera serving the file named in a system property, and an image
 * picked from the set's detail screen. assertPlateStoredAndOpened checks the database rows, stored
 * files and the ActivitySinglePlate intent that follow each success. Pictures come from TestData's
 * colonyJpeg or are drawn here, and the property is cleared after each test so no later test sees
 * a stale picture.
 */
package com.ixsania.colonycounter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v7.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import host.ShadowFileCamera;

import static com.ixsania.colonycounter.TestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddPlateTest {

    /**
     * Colony positions shared by the generated pictures and the count check, so the analysed count
     * must equal COLONIES.length.
     */
    private static final int[][] COLONIES = grid(5, 2, 380, 60);

    private long set;

    @Before
    public void setUp() {
        runTasksInline();
        // A set with no plates, so the new plate is its only one and the set's average equals that
        // plate's count.
        set = insertPlateset("Set", "", 1L, 0);
    }

    @After
    public void tearDown() {
        System.clearProperty(ShadowFileCamera.PICTURE_PROPERTY);
    }

    private File pictureFile(byte[] jpeg) throws Exception {
        // Always the same name in the cache dir, so each call overwrites the file the previous one
        // wrote.
        File file = new File(context().getCacheDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        }
        return file;
    }

    private static Bitmap storedBitmap(String name) throws Exception {
        // Reads from the app's files dir, where plates are stored under plate_image_ and
        // plate_thumb_ names.
        try (FileInputStream in = context().openFileInput(name)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private ActivityCamera takePicture(File picture) {
        System.setProperty(ShadowFileCamera.PICTURE_PROPERTY, picture.getPath());
        // Granted before setup so onResume opens the camera instead of asking.
        shadowOf(context()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(context(), ActivityCamera.class).putExtra("plateset_id", set);
        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, intent).setup().get();
        camera.findViewById(R.id.camera_take_picture).performClick();
        // Lets the picture callback and the saving task finish before anything is checked.
        idle();
        return camera;
    }

    /** Checks the new plate's files, rows and average, and that its view opens with its count. */
    private void assertPlateStoredAndOpened(Activity from) throws Exception {
        // max(_id) picks the newest image of the set, the one just added.
        long image = queryLong("SELECT max(_id) FROM Images WHERE plateset_id=?", set);
        // The image column holds a file name built from the row id.
        assertEquals("plate_image_" + image, queryString("SELECT image FROM Images WHERE _id=?", image));
        long count = queryLong("SELECT count FROM Images WHERE _id=?", image);
        assertEquals(COLONIES.length, count);
        assertEquals(count, queryLong("SELECT count(*) FROM ColoniesAuto WHERE image_id=?", image));
        assertEquals(count, queryLong("SELECT avg_count FROM PlateSets WHERE _id=?", set));
        Bitmap thumb = storedBitmap("plate_thumb_" + image);
        // Thumbnails are 200 by 200, and the full image is square after cropping.
        assertEquals(200, thumb.getWidth());
        assertEquals(200, thumb.getHeight());
        Bitmap full = storedBitmap("plate_image_" + image);
        assertEquals(full.getWidth(), full.getHeight());

        // The saver opens the plate from the activity that started it, so the intent is read from
        // that activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ActivitySinglePlate.class.getName(), next.getComponent().getClassName());
        assertEquals(image, next.getLongExtra("image_id", -1));
        ActivitySinglePlate plate = Robolectric.buildActivity(ActivitySinglePlate.class, next).setup().get();
        idle();
        Toolbar toolbar = (Toolbar) plate.findViewById(R.id.plate_single_view_toolbar);
        // The single-plate toolbar shows the stored count as its title.
        assertEquals("Colonies: " + count, toolbar.getTitle().toString());
    }

    @Test
    public void cameraPictureIsStoredAnalysedAndOpened() throws Exception {
        ActivityCamera camera = takePicture(pictureFile(colonyJpeg(1000, COLONIES, 6)));

        assertPlateStoredAndOpened(camera);
    }

    @Test
    public void cameraPictureIsTurnedByItsExifOrientation() throws Exception {
        // A 400 x 200 landscape picture: white top half, black bottom half and a green strip 60
        // pixels wide down the left edge over both.
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        canvas.drawRect(0, 0, 400, 100, white);
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        canvas.drawRect(0, 0, 60, 200, green);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        File file = pictureFile(jpeg.toByteArray());
        ExifInterface exif = new ExifInterface(file.getPath());
        // Only the tag asks for a 90 degree turn; the pixels themselves stay landscape.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        takePicture(file);

        long image = queryLong("SELECT max(_id) FROM Images");
        Bitmap stored = storedBitmap("plate_image_" + image);
        int side = stored.getWidth();
        // The white top of the landscape picture is now its right side, and its green left edge
        // the top of the 200 x 400 turned picture, outside the square centred on it.
        assertTrue(Color.red(stored.getPixel(side / 4, side / 4)) < 50);
        assertTrue(Color.red(stored.getPixel(side * 3 / 4, side / 4)) > 200);
        assertTrue(Color.green(stored.getPixel(side / 4, 2)) < 50);
    }

    @Test
    public void cameraWithoutPermissionAsksAndClosesWhenRefused() {
        Intent intent = new Intent(context(), ActivityCamera.class).putExtra("plateset_id", set);
        // No permission is granted here, so onResume asks for the camera.
        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, intent).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // -1 is PERMISSION_DENIED, after which the activity must finish.
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertTrue(camera.isFinishing());
    }

    @Test
    public void pickedImageIsStoredAnalysedAndOpenedCancelChangesNothing() throws Exception {
        Intent detailIntent = new Intent(context(), ActivityPlatesetDetail.class).putExtra("plateset_id", set);
        ActivityController<ActivityPlatesetDetail> controller =
                Robolectric.buildActivity(ActivityPlatesetDetail.class, detailIntent).setup();
        ActivityPlatesetDetail detail = controller.get();
        idle();

        // The add-plate menu opens the source dialog; item 0 is the camera and item 1 the picker.
        shadowOf(detail).clickMenuItem(R.id.action_add_plate);
        idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent cameraIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ActivityCamera.class.getName(), cameraIntent.getComponent().getClassName());
        assertEquals(set, cameraIntent.getLongExtra("plateset_id", -1));

        shadowOf(detail).clickMenuItem(R.id.action_add_plate);
        idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        Intent pick = shadowOf(detail).getNextStartedActivity();
        // The request code is kept for the direct onActivityResult call after recreation.
        int pickCode = shadowOf(detail).getNextStartedActivityForResult().requestCode;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A cancelled pick adds no plate and opens nothing.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(0, queryLong("SELECT count(*) FROM Images"));
        assertNull(shadowOf(detail).getNextStartedActivity());

        // A file that does not decode as an image also adds no row and opens nothing.
        Uri notAnImage = Uri.fromFile(pictureFile("not an image".getBytes()));
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(notAnImage));
        idle();
        assertEquals(0, queryLong("SELECT count(*) FROM Images"));
        assertNull(shadowOf(detail).getNextStartedActivity());

        // Same file as the non-image, now overwritten with a valid JPEG.
        Uri picked = Uri.fromFile(pictureFile(colonyJpeg(1000, COLONIES, 8)));
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertPlateStoredAndOpened(detail);

        // A detail screen recreated while the picker was open, by turning the device, still takes
        // the picked image.
        ActivityPlatesetDetail recreated = controller.recreate().get();
        idle();
        // A second plate from the same file: both plates hold the same colonies, so the set's
        // average still equals each count.
        recreated.onActivityResult(pickCode, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertPlateStoredAndOpened(recreated);
    }
}
