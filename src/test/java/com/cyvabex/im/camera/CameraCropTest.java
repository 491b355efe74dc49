/*
 * Grants camera and storage permissions and starts FDCameraActivity for a photo (media type 0)
 * with cropping turned on. A touch on the record button takes the shot and a tap on send saves it.
 * The camera then starts CropImage2Activity for a result, and the test follows it there.
 * Confirming the crop must return RESULT_OK with a non-empty file and finish both pages.
 */
package com.cyvabex.im.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A photo taken with the camera goes on to the crop page, which saves the square it frames. */
@RunWith(RobolectricTestRunner.class)
public class CameraCropTest {

    @Test
    public void takePhotoAndCrop() throws Exception {
        Host.signUp("931000004", "Camera");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FDCameraActivity.class)
                .putExtra("extra_media_type", 0)
                .putExtra("extra_go_crop", true);
        Activity camera = Host.settle(Host.start(intent));
        // Before any shot, the camera frame is laid out and the send button is hidden.
        assertTrue(camera.findViewById(R.id.camera_frame).getHeight() > 0 && !camera.findViewById(R.id.camera_send_btn).isShown());
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_DOWN at (10, 10) on the record button is enough to take the photo; no
        // ACTION_UP follows.
        camera.findViewById(R.id.record_btn).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Host.settle(camera);
        Thread.sleep(700); // the send button ignores a tap within 600 ms of the shot
        camera.findViewById(R.id.camera_send_btn).performClick();
        Host.waitFor(() -> shadowOf(camera).peekNextStartedActivityForResult() != null); // the shot is saved off the main thread

        ShadowActivity.IntentForResult crop = shadowOf(camera).peekNextStartedActivityForResult();
        assertEquals(CropImage2Activity.class.getName(), crop.intent.getComponent().getClassName());
        // 1001 is the request code the camera uses for the crop result.
        assertEquals(1001, crop.requestCode);
        assertTrue(new File(crop.intent.getStringExtra("extra_image_path")).length() > 0); // the shot, saved
        // The crop page was started for a result, and settle brings it to the front.
        Activity cropPage = Host.settle(camera);
        cropPage.findViewById(R.id.crop_ok).performClick();
        Host.settle(cropPage);

        assertTrue(cropPage.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cropPage).getResultCode());
        File cropped = new File(shadowOf(cropPage).getResultIntent().getStringExtra("result_image_path"));
        assertTrue(cropped.length() > 0);
        // The camera page finishes too once the crop result comes back.
        assertTrue(camera.isFinishing());
    }
}
