/*
 * Stand-in for the device's camera under Robolectric, whose own camera shadow always hands over an
 * empty picture. takePicture gives the JPEG callback the bytes of the picture file named by the
 * system property camera.picture. Registered for every run in robolectric.properties.
 */
package host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Camera.class)
public class ShadowFileCamera extends ShadowCamera {

    public static final String PICTURE_PROPERTY = "camera.picture";

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (path == null) {
            throw new IllegalStateException("Set " + PICTURE_PROPERTY + " to a JPEG file");
        }
        byte[] picture;
        try {
            picture = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the picture " + path, e);
        }
        stopPreview();
        // The callbacks run inside this call, unlike Android, which delivers them later through
        // the camera's event handler.
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, camera);
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(picture, camera);
        }
    }
}
