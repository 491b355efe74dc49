package com.cyvabex.im.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.meet.ui.publish.MeetPublishActivity;
import com.cyvabex.im.proto.AnonymousBottle;
import com.mi.milink.sdk.server.MeetArea;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A voice recorded on the publish screen is uploaded and published, with its size and length, as a bottle others find. */
@RunWith(RobolectricTestRunner.class)
public class MeetPublishTest {
    @Test
    public void recordedVoiceIsPublished() throws Exception {
        long me = MeetHomeTest.signUpWithProfile("933000001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MiLinkServer.get().area(MeetArea.class).addReminder("Say hello");
        MiLinkServer.get().area(MeetArea.class).addReminder("Tell a joke");
        Activity publish = Host.settle(Host.start(new Intent(RuntimeEnvironment.getApplication(), MeetPublishActivity.class)));
        // the server's two prompts, a short last page, each shown as one card
        assertEquals(2, ((ViewGroup) publish.findViewById(R.id.cards_publish)).getChildCount());
        publish.findViewById(R.id.audio_record).performClick();
        // the host's clock runs the take's progress through to its 30 s end, where the app stops the recorder
        Host.settle(publish);
        publish.findViewById(R.id.btn_meet_publish).performClick();
        for (int i = 0; i < 50 && !publish.isFinishing(); i++) {
            Host.settle(publish);
        }

        assertTrue("the publish screen stayed open", publish.isFinishing());
        Peer other = MiLinkServer.get().signUp("+95", "933000002");
        AnonymousBottle.GetBottleListRsp list = AnonymousBottle.GetBottleListRsp.parseFrom(other.send("anonymous.bottle.list",
                AnonymousBottle.GetBottleListReq.newBuilder().setLimit(10).build()).getData());
        assertEquals(1, list.getBottleCount());
        assertEquals(me, list.getBottle(0).getUid());
        assertTrue(list.getBottle(0).getUrl(), list.getBottle(0).getUrl().startsWith("http"));
        // the recorder's file: its length, and its size at the app's 24 kbit/s
        assertTrue(list.getBottle(0).getDuration() >= 30000);
        assertEquals(3 * list.getBottle(0).getDuration(), list.getBottle(0).getSize());
    }
}
