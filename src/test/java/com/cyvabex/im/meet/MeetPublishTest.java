package com.cyvabex.im.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.meet.ui.publish.MeetPublishActivity;
import com.cyvabex.im.meet.ui.publish.PublishPresenter;
import com.cyvabex.im.proto.AnonymousBottle;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import com.mi.milink.sdk.server.http.HttpArea;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** J36: a voice recorded on the publish screen is uploaded and published, with its size and length, as a bottle others find. */
@RunWith(RobolectricTestRunner.class)
public class MeetPublishTest {
    @Test
    public void recordedVoiceIsPublished() throws Exception {
        long me = MeetHomeTest.signUpWithProfile("933000001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Activity publish = Host.settle(Host.start(new Intent(RuntimeEnvironment.getApplication(), MeetPublishActivity.class)));
        publish.findViewById(R.id.audio_record).performClick();
        // what the microphone writes while the take runs
        PublishPresenter presenter = ((MeetPublishActivity) publish).getPresenter();
        Field path = PublishPresenter.class.getDeclaredField("filePath");
        path.setAccessible(true);
        File take = new File((String) path.get(presenter));
        try (FileOutputStream out = new FileOutputStream(take)) {
            out.write(new byte[4096]);
        }
        // a 6 s take; once uploaded the file is named by its md5
        ShadowMediaMetadataRetriever.addMetadata(new File(take.getParent(), HttpArea.md5(new byte[4096]) + ".opus").getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        publish.findViewById(R.id.audio_record).performClick();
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
        assertEquals(4096, list.getBottle(0).getSize());
        assertEquals(6000, list.getBottle(0).getDuration());
    }
}
