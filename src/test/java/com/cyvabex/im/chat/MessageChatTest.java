package com.cyvabex.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.fragment.MessageChatFragment;
import com.cyvabex.im.chat.history.ChatMessageLoader;
import com.cyvabex.im.chat.views.MLURLSpan;
import com.cyvabex.im.chat.views.InputPanelViewV6;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.sticker.picker.FSmileyPicker;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The open 1:1 chat shows its message list and input; a text typed there reaches the peer; the peer's answer shows in the chat; the smiley
 * button opens and closes the smiley panel; recalling the sent message reaches the peer and marks it recalled;
 * clearing the chat empties it. */
@RunWith(RobolectricTestRunner.class)
public class MessageChatTest {
    @Test
    public void sendAndReceiveText() throws Exception {
        long me = Host.signUp("912300001", "Aye");
        Peer peer = MiLinkServer.get().signUp("+95", "912300002");
        Activity chat = Host.openChat(0, peer.uid);

        InputPanelViewV6 panel = chat.findViewById(R.id.input_pannel);
        // the message list and the input bar both get room on the screen
        assertTrue(chat.findViewById(R.id.recyclerView).getHeight() > 0 && panel.getHeight() > 0);
        // a blank text is not sent: the screen says so and the peer gets nothing
        panel.getTextEditor().setText("  ");
        panel.getSendBtn().performClick();
        Host.settle(chat);
        assertEquals(chat.getString(R.string.sms_body_cannot_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(peer.received().isEmpty());

        panel.getTextEditor().setText("hello peer");
        panel.getSendBtn().performClick();
        Host.waitFor(() -> !peer.received().isEmpty());
        PacketData push = peer.received().get(0);
        assertEquals("miliao.chat.pushMsg", push.getCommand());
        MiliaoChatMessage.ChatMessage sent = MiliaoChatMessage.ChatMessagePush.parseFrom(push.getData()).getChatMsg();
        assertEquals(me, sent.getFrom());
        assertEquals("hello peer", sent.getMsgBody());
        assertEquals("", panel.getTextEditor().getText().toString());

        RecyclerView list = chat.findViewById(R.id.recyclerView);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);
        peer.send("miliao.chat.sendMsg", MiliaoChatMessage.SendChatMessageRequest.newBuilder()
                .setMsgType(1).setFrom(peer.uid).setTo(me).setCid(7001).setMsgBody("hi back").build());
        Host.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());

        // a number written with its country prefix dials with the '+'
        peer.send("miliao.chat.sendMsg", MiliaoChatMessage.SendChatMessageRequest.newBuilder()
                .setMsgType(1).setFrom(peer.uid).setTo(me).setCid(7002).setMsgBody("call +959123456789").build());
        Host.waitFor(() -> list.getAdapter().getItemCount() == 3 && linkText(list) != null);
        TextView link = linkText(list);
        ((Spanned) link.getText()).getSpans(0, link.length(), MLURLSpan.class)[0].onClick(link);
        assertEquals("tel:+959123456789", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // the smiley button opens the smiley/sticker panel below the input and closes it again
        panel.getSmilyOrKeyboradBtn().performClick();
        ViewGroup compose = (ViewGroup) panel.getParent();
        View picker = compose.getChildAt(compose.indexOfChild(panel) + 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker instanceof FSmileyPicker && picker.getVisibility() == View.VISIBLE && list.getHeight() > 0);
        panel.getSmilyOrKeyboradBtn().performClick();
        assertEquals(View.GONE, picker.getVisibility());

        // selecting the sent message (as its long press does) and deleting it for everyone recalls it: the peer
        // is told and it is marked recalled here
        MessageChatAdapter adapter = (MessageChatAdapter) list.getAdapter();
        ChatMessage mine = adapter.getItems().get(0);
        Host.waitFor(() -> mine.getSequence() > 0);
        adapter.setMultiSelectMode(true, mine.getChatId(), mine);
        int pushes = peer.received().size();
        chat.findViewById(R.id.delete_img).performClick();
        ListView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.sheet_list);
        sheet.performItemClick(sheet.getChildAt(1), 1, 1);
        Host.waitFor(() -> peer.received().size() > pushes);
        assertEquals("miliao.notify.msg", peer.received().get(pushes).getCommand());
        Host.waitFor(() -> mine.getStatus() == 2);
        assertEquals(-1, adapter.getMessageViewType(mine));

        // clearing the chat (the title bar menu's delete) empties the list
        Field f = MessageChatFragment.class.getDeclaredField("loader");
        f.setAccessible(true);
        ChatMessageLoader loader = (ChatMessageLoader) f.get(ChatAttachTest.chatFragment(chat));
        loader.clearMessages(0, peer.uid);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    static TextView linkText(View view) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned
                && ((Spanned) ((TextView) view).getText()).getSpans(0, ((TextView) view).length(), MLURLSpan.class).length > 0) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = linkText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
