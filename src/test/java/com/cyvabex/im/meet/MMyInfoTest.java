/*
 * Builds a meet profile with two voice bottles, one of them liked by a second user named Cloud,
 * and opens my anonymous home by uin to check its rows, its like count and the likes page. It then
 * stores a failed publish for a 3000-byte audio file, starts the home again and taps the retry
 * control on that bottle's row, expecting the control to disappear.
 */
package com.cyvabex.im.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.meet.bean.MeetBean;
import com.cyvabex.im.meet.user.ui.MLikeActivity;
import com.cyvabex.im.meet.user.ui.MMyInfoActivity;
import com.cyvabex.im.proto.AnonymousBottle;
import com.cyvabex.im.proto.AnonymousUser;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.StoragePaths;
import com.mi.milink.sdk.server.MeetArea;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My anonymous home lists my bottles and their likes; the likes page shows who liked them. */
@RunWith(RobolectricTestRunner.class)
public class MMyInfoTest {
    @Test
    public void homeListsBottlesAndLikes() throws Exception {
        long me = MeetHomeTest.signUpWithProfile("938000001");
        MeetArea meet = MiLinkServer.get().area(MeetArea.class);
        AnonymousBottle.Bottle voice = AnonymousBottle.Bottle.newBuilder().setMsgType(3)
                .setUrl("http://meet.test/a.opus").setDuration(6000).build();
        // Only the first bottle's id is kept because only that bottle gets liked; the second throw
        // exists to give the list two bottle rows.
        long first = meet.throwBottle(me, voice);
        meet.throwBottle(me, voice);
        Peer peer = MiLinkServer.get().signUp("+95", "938000002");
        peer.send("anonymous.user.setinfo", AnonymousUser.SetAnonymousInfoReq.newBuilder()
                .setInfo(AnonymousUser.AnonymousInfo.newBuilder().setUsername("Cloud").setGender(2)).build());
        peer.send("anonymous.bottle.like", AnonymousBottle.GiveLikeReq.newBuilder().setBottleId(first)
                .setPeer(me).setOprType(1).build());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MMyInfoActivity.class);
        intent.putExtra("extra_uin", me);
        Activity home = Host.settle(Host.start(intent));
        RecyclerView list = home.findViewById(R.id.my_info_recyclerView);
        // header, add row, two bottles, footer
        assertEquals(5, list.getAdapter().getItemCount());
        View header = list.getLayoutManager().findViewByPosition(0);
        // One like on one bottle makes the header's like count read "1".
        assertEquals("1", ((TextView) header.findViewById(R.id.like)).getText().toString());

        header.findViewById(R.id.my_info_like).performClick();
        Activity likes = Host.settle(home);
        assertEquals(MLikeActivity.class, likes.getClass());
        RecyclerView likeList = likes.findViewById(R.id.like_recyclerView);
        assertTrue(likeList.getAdapter().getItemCount() >= 1);
        View row = likeList.getLayoutManager().findViewByPosition(0);
        assertEquals("Cloud", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // a bottle whose publishing failed is published by its retry, and listed as published
        File take = new File(StoragePaths.meetAudioDir + "retry.opus");
        // The audio directory may not exist yet, so it is created before the file is written into
        // it.
        take.getParentFile().mkdirs();
        Files.write(take.toPath(), new byte[3000]);
        MeetBean failed = new MeetBean();
        failed.fileName = take.getName();
        failed.duration = 6000;
        PreferenceUtils.setMeetPublishFailed(failed);
        // A new home is started after the failed bottle is stored, and the list is looked up again
        // from it; the earlier reference belongs to the first home.
        home = Host.settle(Host.start(intent));
        list = home.findViewById(R.id.my_info_recyclerView);
        // Position 2 is expected to hold the failed bottle's row, right after the header and the
        // add row.
        list.getLayoutManager().findViewByPosition(2).findViewById(R.id.retry).performClick();
        Host.settle(home);
        assertEquals(View.GONE, list.getLayoutManager().findViewByPosition(2).findViewById(R.id.retry).getVisibility());
    }
}
