/*
 * Turns a user's code into a picture and runs it through the scanner's album path.
 * scanUserCodeFromAlbum renders a QR matrix into a bitmap and hands it to scanFromAlbum. That
 * method saves the bitmap as a PNG, opens CaptureActivity with the choreographer paused, and taps
 * the menu button to start the gallery. It answers that request with the saved file's path as the
 * pick, then advances the clock in small steps until the scanner starts another activity, and
 * returns that intent. scanFromAlbum is public and static, so other tests can feed it their own
 * pictures.
 */
package com.cyvabex.im.camera.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.camera.gallery.GalleryActivity;
import com.cyvabex.im.contact.ui.ActivityAddFriend;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

/** Another user's code, picked from the album, is read and opens Add friend for that user. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Test
    public void scanUserCodeFromAlbum() throws Exception {
        Host.signUp("931000005", "Scanner");
        Peer friend = MiLinkServer.get().signUp("+95", "931000006");
        // The code's text carries the friend's uid and phone number, which the scanner must turn
        // into the Add friend screen for that user.
        String code = "http://www.app.example/#app#id-" + friend.uid + "#region-95#phone-931000006";
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // Each cell of the 400x400 BitMatrix becomes one pixel: black where the matrix is set,
        // white elsewhere.
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        Intent next = scanFromAlbum(picture);
        assertEquals(ActivityAddFriend.class.getName(), next.getComponent().getClassName());
        // The default of 0 makes a missing extra fail, unless the uid itself is 0.
        assertEquals(friend.uid, next.getLongExtra("extra_uin", 0));
    }

    /** Picks PICTURE from the album on the scanner page; returns what the scanner opened, closing itself. */
    public static Intent scanFromAlbum(Bitmap picture) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The picture always goes to the same cache file, so each call overwrites the previous
        // one.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // the scanner's dots animate for ever: frames come only as the clock is moved, in small steps
        ShadowChoreographer.setPaused(true);
        Activity scanner = Host.start(new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class));
        assertNotNull(((ImageView) scanner.findViewById(R.id.menu_btn)).getDrawable());
        scanner.findViewById(R.id.menu_btn).performClick();
        ShadowActivity.IntentForResult album = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), album.intent.getComponent().getClassName());
        // Taking the gallery start off the application's queue of started intents keeps the loop
        // below from returning it in place of the scanner's next screen.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(file.getAbsolutePath());
        // The pick comes back under "selected_photo", the same key the photo picker returns its
        // paths with.
        shadowOf(scanner).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selected_photo", picked));

        Intent next = null;
        // Runs up to 100 rounds of 20 ms on the main looper's clock, about 2 s in all, each
        // followed by a real 20 ms sleep so work off the main thread also gets time; the loop
        // stops as soon as an intent is started.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(next);
        assertTrue(scanner.isFinishing());
        return next;
    }
}
