/*
 * Checks the Meet home screen, its bottle search and its anonymous inbox against the in-process
 * server. A helper signs up a user and saves an anonymous profile, so Meet has a profile for that
 * user. Before home opens, a peer publishes one voice bottle and sends one message. The test reads
 * the unread badge, searches and reads the card adapter, then opens the inbox and reads its
 * adapter and first row. Finally it reopens the inbox with a second chat and runs a multi-select
 * delete. The fixed screen qualifiers and native graphics mode give real sizes for the height
 * check and the screenshot.
 */
package com.cyvabex.im.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.alibaba.android.arouter.launcher.ARouter;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.meet.activity.MeetConverListActivity;
import com.cyvabex.im.meet.adapter.MeetConversationAdapter;
import com.cyvabex.im.meet.adapter.MeetListAdapter;
import com.cyvabex.im.meet.ui.MeetActivity;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.meet.user.buddy.MUserPbHelper;
import com.cyvabex.im.meet.user.cache.MeetUserManager;
import com.cyvabex.im.proto.AnonymousBottle;
import com.cyvabex.im.proto.AnonymousUser;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Meet home finds another user's bottle; its inbox icon counts, and its inbox lists, the anonymous chat that user started; the inbox deletes every selected chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeetHomeTest {
    /** Signs up PHONE and saves its anonymous profile ("Star", gender 1) as the profile pages do. */
    static long signUpWithProfile(String phone) throws Exception {
        long me = Host.signUp(phone, "Mya");
        MUserBuddy buddy = new MUserBuddy();
        buddy.setUid(me);
        buddy.setNickname("Star");
        buddy.setGender(1);
        // A return value of 0 is required here, so a failed save stops the test before anything
        // later relies on the profile.
        assertEquals(0, MUserPbHelper.updateUserInfo(buddy));
        // The cache is loaded again after the save, so MeetUserManager sees the new profile
        // without going through the wizard.
        MeetUserManager.getInstance().initCache();
        return me;
    }

    @Test
    public void searchShowsBottleAndInboxShowsChat() throws Exception {
        long me = signUpWithProfile("935000001");
        Peer peer = MiLinkServer.get().signUp("+95", "935000002");
        peer.send("anonymous.user.setinfo", AnonymousUser.SetAnonymousInfoReq.newBuilder()
                .setInfo(AnonymousUser.AnonymousInfo.newBuilder().setUsername("Cloud").setGender(2)).build());
        // Only one bottle exists, so the search later must return exactly one card, belonging to
        // this peer.
        peer.send("anonymous.bottle.publish", AnonymousBottle.PublishBottleReq.newBuilder()
                .setBottle(AnonymousBottle.Bottle.newBuilder().setMsgType(3).setUrl("http://meet.test/a.opus")
                        .setDuration(6000)).build());

        // the user's first anonymous message arrives before Meet opens: its inbox icon counts it
        peer.send("anonymous.chat.sendMsg", MiliaoChatMessage.SendChatMessageRequest.newBuilder()
                .setMsgType(1).setFrom(peer.uid).setTo(me).setCid(System.currentTimeMillis())
                .setMsgBody("nice voice").build());
        ARouter.getInstance().build("/cyvabex_frienduim/meet_index").navigation();
        // settle(null) is expected to return whatever activity the route opened, which must be
        // MeetActivity.
        Activity home = Host.settle(null);
        assertEquals(MeetActivity.class, home.getClass());
        assertEquals(View.VISIBLE, ((MeetActivity) home).mTxtMsgUnread.getVisibility());
        // The badge counts the single message the peer sent before home opened.
        assertEquals("1", ((MeetActivity) home).mTxtMsgUnread.getText().toString());
        assertTrue(((MeetActivity) home).mImgNotify.getHeight() > 0);
        Host.screenshot(home, "meet-home");
        // Tapping the sky view starts the bottle search, and its results fill meet_card_list.
        home.findViewById(R.id.sky_particle).performClick();
        Host.settle(home);
        RecyclerView cards = home.findViewById(R.id.meet_card_list);
        MeetListAdapter cardAdapter = (MeetListAdapter) cards.getAdapter();
        assertEquals(1, cardAdapter.getItemCount());
        assertEquals(peer.uid, cardAdapter.getItem(0).userId);
        assertEquals("Cloud", cardAdapter.getItem(0).username);

        ((MeetActivity) home).mImgNotify.performClick();
        // Tapping the inbox icon opens the conversation list, which settle returns as the new top
        // activity.
        Activity inbox = Host.settle(home);
        assertEquals(MeetConverListActivity.class, inbox.getClass());
        RecyclerView list = inbox.findViewById(R.id.recyclerView);
        boolean listed = false;
        for (ChatConversation c : ((MeetConversationAdapter) list.getAdapter()).getItems()) {
            // Matching on target id keeps the check independent of the row order.
            listed |= c.getTargetId() == peer.uid;
        }
        assertTrue("the inbox does not list the chat", listed);
        TextView name = list.getChildAt(0).findViewById(R.id.conversation_name);
        // The row's name is polled because it shows "Cloud" only once the peer's profile has
        // loaded; the message text is checked at once.
        Host.waitFor(() -> "Cloud".equals(name.getText().toString()));
        assertEquals("nice voice", ((TextView) list.getChildAt(0).findViewById(R.id.conversation_message)).getText().toString());

        // with a second chat, a long press selects one, a tap adds the other, and the confirmed delete removes both
        Peer peer2 = MiLinkServer.get().signUp("+95", "935000003");
        peer2.send("anonymous.chat.sendMsg", MiliaoChatMessage.SendChatMessageRequest.newBuilder()
                .setMsgType(1).setFrom(peer2.uid).setTo(me).setCid(System.currentTimeMillis())
                .setMsgBody("hello").build());
        // The first inbox is closed and a fresh one opened from home, so the list is built again
        // with both chats.
        inbox.finish();
        ((MeetActivity) home).mImgNotify.performClick();
        Activity inbox2 = Host.settle(home);
        RecyclerView list2 = inbox2.findViewById(R.id.recyclerView);
        MeetConversationAdapter adapter = (MeetConversationAdapter) list2.getAdapter();
        assertEquals(2, adapter.getItems().size());
        // The long press starts selection with the first row; the plain tap that follows adds the
        // second row instead of opening it.
        list2.getChildAt(0).performLongClick();
        list2.getChildAt(1).performClick();
        inbox2.findViewById(R.id.delete_img).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> adapter.getItems().isEmpty());
    }
}
