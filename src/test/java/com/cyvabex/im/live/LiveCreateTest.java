/*
 * Creates live groups through both creation screens and follows each one into the chat the app
 * opens. The full form must first refuse a name without a picture. It accepts the name once a
 * generated PNG has been delivered over EventBus and uploaded. The quick form needs only a name.
 * nextStarted pumps the main looper until an activity start is recorded, and liveGroup finds each
 * new group by name among the owner's live groups on the server, so the checks read server state
 * as well as the UI.
 */
package com.cyvabex.im.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.group.ui.creat.LiveCreat2Activity;
import com.cyvabex.im.group.ui.creat.LiveCreatActivity;
import com.cyvabex.im.library.event.EventParams;
import com.mi.milink.sdk.server.GroupArea;
import com.mi.milink.sdk.server.MiLinkServer;
import com.cyvabex.im.proto.GroupC2S;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A live group is created from the full form (name, picture) and from the quick form (name); the chat opens. */
@RunWith(RobolectricTestRunner.class)
public class LiveCreateTest {
    /** Runs the main looper until the activity asks for the next one; returns its intent. */
    private static Intent nextStarted() throws InterruptedException {
        // At most 100 rounds of 100 ms looper time plus a 10 ms sleep, about ten seconds of looper
        // time, before the test fails.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity removes the intent it returns, so each recorded start is seen
            // only once.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started");
    }

    /**
     * Returns the first of the owner's live groups whose name matches exactly, or throws an
     * AssertionError that carries the name.
     */
    private static GroupC2S.GroupBaseInfo liveGroup(long owner, String name) {
        for (GroupC2S.GroupBaseInfo g : MiLinkServer.get().area(GroupArea.class).groupsWhere(owner, true)) {
            if (g.getGroupName().equals(name)) {
                return g;
            }
        }
        throw new AssertionError("no live group " + name);
    }

    @Test
    public void fullAndQuickFormsCreateLiveGroups() throws Exception {
        long uin = Host.signUp("931000003", "Khin");
        Activity full = Host.start(new Intent(RuntimeEnvironment.getApplication(), LiveCreatActivity.class));
        ((EditText) full.findViewById(R.id.live_creat_name).findViewById(R.id.f_edit_pre2_edit)).setText("Night radio");
        full.findViewById(R.id.base_title_bar_right_btn).performClick();
        Host.settle(full);
        // Without a picture, submitting shows the cannot-be-empty toast and the form stays open.
        assertEquals(full.getString(R.string.gp_profile_pic_cannot_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(full.isFinishing());

        // A blank 64x64 ARGB bitmap compressed to PNG gives a real image file in the cache
        // directory.
        File picture = new File(full.getCacheDir(), "group.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file path is posted as a TextEvent, and the form takes it as the chosen picture and
        // starts uploading it.
        EventBus.getDefault().post(new EventParams.TextEvent(picture.getPath()));
        // the upload's progress dialog shows until the picture is on the server
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        // The form is submitted only after the upload's dialog has been dismissed.
        full.findViewById(R.id.base_title_bar_right_btn).performClick();
        Intent chat = nextStarted();
        GroupC2S.GroupBaseInfo group = liveGroup(uin, "Night radio");
        assertEquals(MessageChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat's extra_target must equal the id the server gave the new group.
        assertEquals(group.getGroupId(), chat.getLongExtra("extra_target", 0));
        // The stored icon must start with the checked URL prefix, which shows that the uploaded
        // address reached the group.
        assertTrue(group.getGroupIcon().startsWith("http://127.0.0.1:"));
        assertTrue(full.isFinishing());

        Activity quick = Host.start(new Intent(RuntimeEnvironment.getApplication(), LiveCreat2Activity.class));
        ((EditText) quick.findViewById(R.id.creat_edit)).setText("Quick talk");
        // The quick form is submitted with nothing but a name.
        quick.findViewById(R.id.creat_float_btn).performClick();
        chat = nextStarted();
        assertEquals(liveGroup(uin, "Quick talk").getGroupId(), chat.getLongExtra("extra_target", 0));
        assertTrue(quick.isFinishing());
    }
}
