/*
 * Drives the chat screen's selection bar end to end against the in-process MiLinkServer. The user
 * sends a text to peer a, selects it and replies with a quote, then selects it again and forwards
 * it to peer b. Each step waits on what the server-side peers received, so the steps must run in
 * this order: the first text has to reach a and carry a sequence before it can be selected. The
 * helper decodes the newest packet a peer got as a chat message push.
 */
package com.cyvabex.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.views.InputPanelViewV6;
import com.cyvabex.im.contact.ui.ContactSelectAdapter;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Selection bar: Reply quotes the selected message in the next send; Forward sends it on to another chat. */
@RunWith(RobolectricTestRunner.class)
public class QuoteForwardTest {
    /**
     * Reads the last element of the peer's received list, so callers first wait for the expected
     * packet count; on an empty list the index is -1 and the call throws.
     */
    static MiliaoChatMessage.ChatMessage last(Peer peer) throws Exception {
        return MiliaoChatMessage.ChatMessagePush.parseFrom(peer.received().get(peer.received().size() - 1).getData()).getChatMsg();
    }

    @Test
    public void replyQuotesAndForwardSends() throws Exception {
        // b messages me first so that a conversation with b exists, which the forward picker later
        // finds by target id.
        long me = Host.signUp("912300121", "Aye");
        Peer a = MiLinkServer.get().signUp("+95", "912300122");
        Peer b = MiLinkServer.get().signUp("+95", "912300123");
        b.send("miliao.chat.sendMsg", MiliaoChatMessage.SendChatMessageRequest.newBuilder()
                .setMsgType(1).setFrom(b.uid).setTo(me).setCid(7101).setMsgBody("hi from b").build());
        Activity chat = Host.openChat(0, a.uid);
        InputPanelViewV6 panel = chat.findViewById(R.id.input_pannel);
        panel.getTextEditor().setText("quote me");
        panel.getSendBtn().performClick();
        Host.waitFor(() -> a.received().size() == 1);
        MessageChatAdapter adapter = (MessageChatAdapter) ((RecyclerView) chat.findViewById(R.id.recyclerView)).getAdapter();
        Host.waitFor(() -> adapter.getItemCount() == 1);
        ChatMessage mine = adapter.getItems().get(0);
        // Waits until the adapter's copy of the sent text has a sequence above zero before
        // selecting it.
        Host.waitFor(() -> mine.getSequence() > 0);

        // Reply: the quote shows above the input and goes out with the next text
        adapter.setMultiSelectMode(true, mine.getChatId(), mine);
        chat.findViewById(R.id.reply_img).performClick();
        assertTrue(panel.findViewById(R.id.include_refer).isShown());
        panel.getTextEditor().setText("my answer");
        panel.getSendBtn().performClick();
        Host.waitFor(() -> a.received().size() == 2);
        assertEquals("my answer", last(a).getMsgBody());
        // The quote travels as bytes; only its UTF-8 text is checked for the quoted body, not its
        // exact layout.
        assertTrue(last(a).getQuote().toStringUtf8().contains("quote me"));
        assertTrue(!panel.findViewById(R.id.include_refer).isShown());

        // Forward: the picker lists the chats; the one with b is chosen
        adapter.setMultiSelectMode(true, mine.getChatId(), mine);
        chat.findViewById(R.id.forward_img).performClick();
        // ShadowActivity only records the picker's start for a result, so the test launches that
        // intent itself.
        Activity picker = Host.start(shadowOf(chat).getNextStartedActivityForResult().intent);
        Host.settle(picker);
        RecyclerView rows = picker.findViewById(R.id.activity_select_list);
        // The list is measured and laid out so view holders exist; without layout
        // findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        List<ChatConversation> chats = ((ContactSelectAdapter) rows.getAdapter()).getConversations();
        // Adapter position is conversation index plus one because position 0 holds something other
        // than a conversation; with b's chat at index 0 the clicked row is position 1.
        int row = 1 + chats.indexOf(chats.stream().filter(c -> c.getTargetId() == b.uid).findFirst().get());
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The title bar's right button confirms the choice and sends.
        picker.findViewById(R.id.base_title_bar_right_btn).performClick();
        Host.waitFor(() -> b.received().size() == 1);
        // b gets the original body, not the later reply.
        assertEquals("quote me", last(b).getMsgBody());
    }

}
