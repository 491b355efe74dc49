/*
 * Sends ACTION_SEND and ACTION_SEND_MULTIPLE intents to SystemShareActivity, which hands over to
 * ContactSelectActivity. Picking list position 1 and confirming opens MessageChatActivity for the
 * chosen peer and sends the shared content. The peer's earlier message creates the recent chat the
 * picker lists, and both shares go to it. Assertions read the packets the server-side peer
 * received, and sentFiles decodes them back into file names.
 */
package com.cyvabex.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.activity.SystemShareActivity;
import com.cyvabex.im.contact.ui.ContactSelectActivity;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoMessageCommon;
import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Text shared from another app goes, through the contact picker, to the chosen recent chat, whose earlier message stays; so do several files shared at once. */
@RunWith(RobolectricTestRunner.class)
public class SystemShareTest {
    @Test
    public void shareTextToRecentChat() throws Exception {
        long me = Host.signUp("912300031", "Aye");
        Activity main = Host.launch();
        Peer peer = MiLinkServer.get().signUp("+95", "912300032");
        // The peer messages first so a recent chat exists for the picker and the chat holds one
        // message before the share.
        peer.send("miliao.chat.sendMsg", MiliaoChatMessage.SendChatMessageRequest.newBuilder()
                .setMsgType(1).setFrom(peer.uid).setTo(me).setCid(7301).setMsgBody("hi").build());
        Host.settle(main);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "look at this");
        share.setClassName(RuntimeEnvironment.getApplication(), SystemShareActivity.class.getName());
        // Host.settle returns the activity in front; the share activity hands over to the picker,
        // so the picker is in front.
        Activity picker = Host.settle(Host.start(share));
        assertEquals(ContactSelectActivity.class, picker.getClass());

        RecyclerView list = picker.findViewById(R.id.activity_select_list);
        // Position 1 is the row of the only recent chat, the one with peer.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        picker.findViewById(R.id.base_title_bar_right_btn).performClick();
        // After the confirm, the front activity is the chat.
        Activity front = Host.settle(picker);
        assertEquals(MessageChatActivity.class, front.getClass());
        assertEquals(peer.uid, front.getIntent().getLongExtra("extra_target", 0));

        Host.waitFor(() -> !peer.received().isEmpty());
        // Index 0 is the shared text, since peer had received nothing before it.
        MiliaoChatMessage.ChatMessage got = MiliaoChatMessage.ChatMessagePush.parseFrom(peer.received().get(0).getData()).getChatMsg();
        assertEquals(me, got.getFrom());
        assertEquals("look at this", got.getMsgBody());
        // the message sent before stays in the chat beside the shared one
        Host.waitFor(() -> ((RecyclerView) front.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 2);

        // several files shared at once, one of them a song, all reach the chat
        File song = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "song.mp3");
        // Both files are written with a few bytes so they exist with content; the bytes have no
        // meaning.
        File note = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "note.txt");
        Files.write(song.toPath(), new byte[] {1, 2, 3, 4});
        Files.write(note.toPath(), new byte[] {'h', 'i'});
        Intent several = new Intent(Intent.ACTION_SEND_MULTIPLE);
        several.setType("*/*");
        // note comes before song; the later check ignores order.
        several.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(note), Uri.fromFile(song))));
        several.setClassName(RuntimeEnvironment.getApplication(), SystemShareActivity.class.getName());
        Activity picker2 = Host.settle(Host.start(several));
        ((RecyclerView) picker2.findViewById(R.id.activity_select_list)).findViewHolderForAdapterPosition(1).itemView.performClick();
        picker2.findViewById(R.id.base_title_bar_right_btn).performClick();
        Host.settle(picker2);
        // containsAll ignores order and extra entries, so the earlier text packet does no harm.
        Host.waitFor(() -> sentFiles(peer).containsAll(Arrays.asList("note.txt", "song.mp3")));
    }

    /** The names of the files PEER got, in order. */
    private static List<String> sentFiles(Peer peer) {
        // Rebuilt on each call over every received packet; packets whose type is not 10 are
        // skipped and the rest are parsed as file messages.
        List<String> names = new ArrayList<>();
        try {
            for (PacketData p : peer.received()) {
                MiliaoChatMessage.ChatMessage m = MiliaoChatMessage.ChatMessagePush.parseFrom(p.getData()).getChatMsg();
                if (m.getMsgType() == 10) names.add(MiliaoMessageCommon.FileMessage.parseFrom(m.getMsgExt()).getFileName());
            }
        } catch (InvalidProtocolBufferException e) {
            // Rethrown unchecked, so the method needs no throws clause and a malformed packet
            // fails the test.
            throw new AssertionError(e);
        }
        return names;
    }
}
