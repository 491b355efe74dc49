/*
 * Starts the main screen with no conversations, lets a new peer send a text, and checks that the
 * Chats list gains one row showing that text. It then checks that tapping the row starts the chat
 * activity for that peer. A second peer then writes and the main screen is launched again. A long
 * press and a tap select both rows, and the delete button with the dialog's positive button must
 * empty the list.
 */
package com.cyvabex.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.adapter.ConversationListAdapter;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A message from a new peer adds a row to the Chats tab; tapping it opens that chat; the batch delete removes every selected chat. */
@RunWith(RobolectricTestRunner.class)
public class ConverListTest {
    @Test
    public void newConversationShowsAndOpens() throws Exception {
        long me = Host.signUp("912300011", "Aye");
        Activity main = Host.launch();
        assertEquals(MainActivity.class, main.getClass());
        RecyclerView list = main.findViewById(R.id.recyclerView);
        ConversationListAdapter adapter = (ConversationListAdapter) list.getAdapter();
        assertEquals(0, adapter.getDataCount());
        Host.waitFor(() -> main.findViewById(R.id.progress_num).getVisibility() == View.GONE);

        Peer peer = MiLinkServer.get().signUp("+95", "912300012");
        peer.send("miliao.chat.sendMsg", MiliaoChatMessage.SendChatMessageRequest.newBuilder()
                .setMsgType(1).setFrom(peer.uid).setTo(me).setCid(7101).setMsgBody("are you there").build());
        Host.waitFor(() -> adapter.getDataCount() == 1);
        assertEquals(peer.uid, adapter.getItems().get(0).getTargetId());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Rows start after the adapter's header rows, so the first conversation sits at position
        // getHeaderCount(); the measure and layout above make its holder exist.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(adapter.getHeaderCount());
        assertEquals("are you there", ((TextView) row.itemView.findViewById(R.id.conversation_message)).getText().toString());

        row.itemView.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessageChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(peer.uid, next.getLongExtra("extra_target", 0));

        // with a second chat, a long press selects one, a tap adds the other, and the confirmed delete removes both
        Peer peer2 = MiLinkServer.get().signUp("+95", "912300013");
        peer2.send("miliao.chat.sendMsg", MiliaoChatMessage.SendChatMessageRequest.newBuilder()
                .setMsgType(1).setFrom(peer2.uid).setTo(me).setCid(7102).setMsgBody("hello").build());
        Host.waitFor(() -> adapter.getDataCount() == 2);
        // The selection runs on a freshly launched main screen with its own adapter, so the test
        // first waits until that adapter also lists both chats.
        Activity reopened = Host.launch();
        RecyclerView rows = reopened.findViewById(R.id.recyclerView);
        ConversationListAdapter chats = (ConversationListAdapter) rows.getAdapter();
        Host.waitFor(() -> chats.getDataCount() == 2);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // The long press enters selection with the first row chosen. The plain tap on the next row
        // then adds it to the selection instead of opening its chat, which is what lets one delete
        // remove both.
        rows.findViewHolderForAdapterPosition(chats.getHeaderCount()).itemView.performLongClick();
        rows.findViewHolderForAdapterPosition(chats.getHeaderCount() + 1).itemView.performClick();
        reopened.findViewById(R.id.delete_img).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The count reaching 0 shows that both selected chats were removed, not only the one
        // long-pressed.
        Host.waitFor(() -> chats.getDataCount() == 0);
    }
}
