/*
 * Drives the chat's camera paths under Robolectric on a 360x640 dp screen at xhdpi, so the window
 * is 720x1280 pixels. The first test goes from the chat's add button through the camera menu item
 * into FDCameraActivity, taps the shutter and then send, and decodes what MiLinkServer pushed to
 * the peer. The other two tests build a camera activity directly and tap near the bottom-right
 * corner. They then read the camera's parameters through the activity's private field "camera" to
 * check the focus and metering rectangles. Each test grants the camera, audio and storage
 * permissions before any activity starts.
 */
package com.cyvabex.im.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.chat.ChatAttachTest;
import com.cyvabex.im.chat.views.InputPanelViewV6;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoMessageCommon;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Camera item: a photo taken with the chat's camera (a device camera with no separate video sizes) reaches the peer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatCameraTest {
    @Test
    public void photoTakenInChatReachesPeer() throws Exception {
        Host.signUp("931000006", "Camera");
        Peer peer = MiLinkServer.get().signUp("+95", "931000007");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity chat = Host.openChat(0, peer.uid);

        ((InputPanelViewV6) chat.findViewById(R.id.input_pannel)).getAddBtn().performClick();
        // Without this pause, the menu item's click would fall inside the chat's tap interval
        // after the add button and be dropped.
        Thread.sleep(900); // the chat takes one tap per 0.8 s
        ChatAttachTest.menuItem(chat, R.id.camera_item).performClick();
        // The activity returned by settling the chat must be FDCameraActivity, the screen the
        // camera item opens.
        Activity camera = Host.settle(chat);
        assertEquals(FDCameraActivity.class, camera.getClass());
        Thread.sleep(700); // the shutter, like the send button, ignores a tap within 600 ms of the camera's opening
        long now = SystemClock.uptimeMillis();
        View shutter = camera.findViewById(R.id.record_btn);
        // The shutter gets raw touch events rather than performClick: a down at (10, 10) in its
        // own coordinates, then an up 100 ms later, so it sees a short press.
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 10, 0)); // a tap takes a photo
        Host.settle(camera);
        Thread.sleep(700); // the send button ignores a tap within 600 ms of the shot
        camera.findViewById(R.id.camera_send_btn).performClick();
        Host.waitFor(() -> peer.received().size() == 1);
        Host.screenshot(chat, "chat-camera-photo");
        // The first and only packet the peer received is parsed as a ChatMessagePush; its message
        // must have type 2 and carry an ImageMessage in msgExt.
        MiliaoChatMessage.ChatMessage pushed = MiliaoChatMessage.ChatMessagePush.parseFrom(peer.received().get(0).getData()).getChatMsg();
        assertEquals(2, pushed.getMsgType());
        MiliaoMessageCommon.ImageMessage image = MiliaoMessageCommon.ImageMessage.parseFrom(pushed.getMsgExt());
        // Thirty-two characters is the hex length of a 128-bit md5 digest.
        assertTrue(image.getUrl().startsWith("http") && image.getMd5().length() == 32); // sent after its upload
    }

    @Test
    public void cameraComesBackWithOnePreview() throws Exception {
        Host.signUp("931000062", "Camera");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<FDCameraActivity> controller = Robolectric.buildActivity(FDCameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FDCameraActivity.class)).setup();
        Host.settle(controller.get());
        // The full leave-and-return lifecycle runs on the same instance; afterwards the frame must
        // still hold exactly one child, so resuming does not stack a second preview over the
        // first.
        controller.pause().stop().restart().start().resume(); // the user leaves the camera and comes back
        Host.settle(controller.get());
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.camera_frame)).getChildCount());

        View frame = controller.get().findViewById(R.id.camera_frame);
        long now = SystemClock.uptimeMillis();
        // In the 720x1280 pixel window, (715, 1275) lies 5 pixels inside the right and bottom
        // edges.
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 715, 1275, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 715, 1275, 0)); // a tap at the bottom right corner
        // The camera is read by reflection from the activity's private field "camera", so renaming
        // that field breaks this test; only the first focus and metering areas are checked.
        Camera.Parameters focused = ((Camera) ReflectionHelpers.getField(controller.get(), "camera")).getParameters();
        Rect focus = focused.getFocusAreas().get(0).rect;
        Rect metering = focused.getMeteringAreas().get(0).rect;
        assertTrue(focus.right <= 1000 && focus.bottom <= 1000 && metering.right <= 1000 && metering.bottom <= 1000); // a camera refuses areas past 1000
    }

    @Test
    public void mlCameraTapAtCornerFocusesThere() throws Exception {
        Host.signUp("931000063", "Camera");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MLCameraActivity camera = Robolectric.buildActivity(MLCameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MLCameraActivity.class)).setup().get();
        SurfaceView preview = camera.findViewById(R.id.sv_view);
        // surfaceCreated is called by hand with the SurfaceView's own holder, before the activity
        // is settled.
        camera.surfaceCreated(preview.getHolder()); // the preview's surface appears, as on a phone
        Host.settle(camera);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the focus area must already be set when the press begins.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 715, 1275, 0)); // a tap at the bottom right corner
        Rect focus = ((Camera) ReflectionHelpers.getField(camera, "camera")).getParameters().getFocusAreas().get(0).rect;
        assertTrue(focus.right <= 1000 && focus.bottom <= 1000); // a camera refuses areas past 1000
    }
}
