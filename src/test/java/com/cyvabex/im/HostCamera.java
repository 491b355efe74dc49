package com.cyvabex.im;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import java.io.ByteArrayOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's part: the phone's back camera (id 0). Robolectric's camera lists only the cameras a
 * test adds and hands a shot's callbacks an empty picture; this one reports the back camera when
 * no test added cameras, and a shot hands over a real JPEG.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    @Implementation
    protected static int getNumberOfCameras() {
        return Math.max(ShadowCamera.getNumberOfCameras(), 1);
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        if (ShadowCamera.getNumberOfCameras() > 0) {
            ShadowCamera.getCameraInfo(cameraId, cameraInfo);
        } else {
            cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg.onPictureTaken(out.toByteArray(), null);
    }
}
