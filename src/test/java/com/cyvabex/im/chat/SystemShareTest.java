package com.cyvabex.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.activity.SystemShareActivity;
import com.cyvabex.im.contact.ui.ContactSelectActivity;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Text shared from another app goes, through the contact picker, to the chosen recent chat, whose earlier message stays. */
@RunWith(RobolectricTestRunner.class)
public class SystemShareTest {
    @Test
    public void shareTextToRecentChat() throws Exception {
        long me = Host.signUp("912300031", "Aye");
        Activity main = Host.launch();
        Peer peer = MiLinkServer.get().signUp("+95", "912300032");
        peer.send("miliao.chat.sendMsg", MiliaoChatMessage.SendChatMessageRequest.newBuilder()
                .setMsgType(1).setFrom(peer.uid).setTo(me).setCid(7301).setMsgBody("hi").build());
        Host.settle(main);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "look at this");
        share.setClassName(RuntimeEnvironment.getApplication(), SystemShareActivity.class.getName());
        Activity picker = Host.settle(Host.start(share));
        assertEquals(ContactSelectActivity.class, picker.getClass());

        RecyclerView list = picker.findViewById(R.id.activity_select_list);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        picker.findViewById(R.id.base_title_bar_right_btn).performClick();
        Activity front = Host.settle(picker);
        assertEquals(MessageChatActivity.class, front.getClass());
        assertEquals(peer.uid, front.getIntent().getLongExtra("extra_target", 0));

        Host.waitFor(() -> !peer.received().isEmpty());
        MiliaoChatMessage.ChatMessage got = MiliaoChatMessage.ChatMessagePush.parseFrom(peer.received().get(0).getData()).getChatMsg();
        assertEquals(me, got.getFrom());
        assertEquals("look at this", got.getMsgBody());
        // the message sent before stays in the chat beside the shared one
        Host.waitFor(() -> ((RecyclerView) front.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 2);
    }
}
