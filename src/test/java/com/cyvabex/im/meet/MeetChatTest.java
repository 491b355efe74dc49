/*
 * Runs one anonymous chat end to end against the in-process MiLink server. A typed text reaches
 * the peer's received packets, and the peer's reply appears in the chat adapter. A secret text is
 * locked and then opened with the passcode, and a picked photo is stored. Two keyword texts start
 * their animations, and a meet blacklist stops the next text. Every stage reuses the same
 * InputPanelViewV6, RecyclerView and peer, so the stages depend on running in this order; the
 * photo stage's count includes all three earlier texts.
 */
package com.cyvabex.im.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.base.views.PasswordView;
import com.cyvabex.im.camera.gallery.PhotoPickerActivity;
import com.cyvabex.im.chat.ChatAttachTest;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.views.InputPanelViewV6;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.meet.activity.MeetChatActivity;
import com.cyvabex.im.meet.activity.MeetChatFragment;
import com.cyvabex.im.proto.AnonymousUser;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.util.PreferenceUtils;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import com.torlenex.floatheart.FllowerAnimation;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A text typed in the anonymous chat reaches the other user, and the other user's reply shows; a secret
 * text goes out locked and opens with the passcode; a peer's meet blacklist refuses my next text. */
@RunWith(RobolectricTestRunner.class)
public class MeetChatTest {
    @Test
    public void sendReachesPeerAndReplyShows() throws Exception {
        long me = Host.signUp("931000001", "Mya");
        // This passcode is the one the passcode Runnable types later; the two must match for
        // secret mode to turn on and for the locked text to open.
        PreferenceUtils.setFingerPassword(me, "2468");
        PreferenceUtils.setMainBoolean("show_secret_usertip", true);
        Peer peer = MiLinkServer.get().signUp("+95", "931000002");
        // Giving the peer a profile name is what lets the chat title read "Cloud", which is
        // checked after the reply arrives.
        peer.send("anonymous.user.setinfo", AnonymousUser.SetAnonymousInfoReq.newBuilder()
                .setInfo(AnonymousUser.AnonymousInfo.newBuilder().setUsername("Cloud").setGender(2)).build());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeetChatActivity.class);
        // The activity reads which conversation to open from these two extras; the target is the
        // peer's uid.
        intent.putExtra("extra_buddy_type", 0);
        intent.putExtra("extra_target", peer.uid);
        Activity chat = Host.settle(Host.start(intent));

        InputPanelViewV6 input = chat.findViewById(R.id.input_pannel);
        input.getTextEditor().setText("hello cloud");
        input.getSendBtn().performClick();
        Host.settle(chat);

        MiliaoChatMessage.ChatMessage got = null;
        // Each packet the peer received is scanned and the last anonymous push is kept, so other
        // commands in the queue do not disturb the check.
        for (PacketData p : peer.received()) {
            if ("anonymous.chat.pushMsg".equals(p.getCommand())) {
                got = MiliaoChatMessage.ChatMessagePush.parseFrom(p.getData()).getChatMsg();
            }
        }
        assertTrue("the peer got no anonymous message", got != null);
        assertEquals(me, got.getFrom());
        assertTrue(got.getMsgBody(), got.getMsgBody().contains("hello cloud"));

        // The reply copies the received message's type and body and swaps only the text, so the
        // client parses it the same way as the message it sent.
        peer.send("anonymous.chat.sendMsg", MiliaoChatMessage.SendChatMessageRequest.newBuilder()
                .setMsgType(got.getMsgType()).setFrom(peer.uid).setTo(me).setCid(System.currentTimeMillis())
                .setMsgBody(got.getMsgBody().replace("hello cloud", "hi there")).build());
        Host.settle(chat);

        RecyclerView list = chat.findViewById(R.id.recyclerView);
        boolean shown = false;
        for (ChatMessage m : ((MessageChatAdapter) list.getAdapter()).getItems()) {
            // String.valueOf turns a null body into the text "null", so contains cannot throw on a
            // message without a body.
            shown |= m.getSenderId() == peer.uid && String.valueOf(m.getBody()).contains("hi there");
        }
        assertTrue("the reply is not in the chat", shown);
        assertEquals("Cloud", ((TextView) chat.findViewById(R.id.title)).getText().toString());

        // the menu's secret item asks for the passcode; the next text goes out locked and a tap on its lock opens it
        Runnable passcode = () -> ((PasswordView) ShadowDialog.getLatestDialog().findViewById(R.id.passwordView))
                .onCreateInputConnection(new EditorInfo()).commitText("2468", 1);
        input.getAddBtn().performClick();
        // ChatAttachTest.menuItem finds the attach-menu entry with this id after the add button
        // has opened the menu.
        View secretItem = ChatAttachTest.menuItem(chat, R.id.back_item);
        Thread.sleep(400); // the chat takes one tap per 0.3 s
        secretItem.performClick();
        passcode.run();
        Host.settle(chat);
        Thread.sleep(400);
        input.getTextEditor().setText("psst");
        input.getSendBtn().performClick();
        Host.settle(chat);
        // The newest message is at the last adapter position; while locked, its text view is
        // expected to be almost fully transparent.
        View row = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
        assertTrue(row.findViewById(R.id.msg_txt).getAlpha() < 0.1f);
        row.findViewById(R.id.lock_blur).performClick();
        passcode.run();
        // Full opacity is polled rather than asserted at once, since the alpha does not reach 1
        // within the click itself.
        Host.waitFor(() -> row.findViewById(R.id.msg_txt).getAlpha() == 1f);
        Thread.sleep(400);

        // a photo waits in the unsent box for its upload; once sent it is stored beside the earlier messages, over none
        File png = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoPickerActivity.CursorItemData item = new PhotoPickerActivity.CursorItemData();
        item.path = png.getPath();
        // The photo result goes straight to MeetChatFragment's onActivityResult, so no picker
        // screen runs; the picked file travels under selected_cursor_list.
        Fragment fragment = ((FragmentActivity) chat).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MeetChatFragment).findFirst().get();
        fragment.onActivityResult(1001, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("selected_cursor_list", new ArrayList<>(List.of(item))));
        Host.waitFor(() -> DbManager.getInstance().getDaoSession().getMChatMessageDao().count() == 4); // hello cloud, hi there, psst, the photo

        // "smile" plays the heart burst over the chat; once it ends, "nowruz" drops hearts across the screen
        Thread.sleep(400);
        input.getTextEditor().setText("smile");
        input.getSendBtn().performClick();
        // The fragment's root view is read because the heart burst is expected as its last child,
        // drawn on top of the chat.
        ViewGroup page = (ViewGroup) fragment.getView();
        assertTrue(page.getChildAt(page.getChildCount() - 1) instanceof FllowerAnimation);
        // Idling the main looper for five seconds lets the burst run to its end before the second
        // keyword is sent.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Thread.sleep(400);
        input.getTextEditor().setText("nowruz");
        input.getSendBtn().performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.drop_heartv).getVisibility());
        assertEquals(chat.findViewById(R.id.drop_heartv).getHeight(), chat.findViewById(R.id.rl).getHeight()); // hearts fall unclipped

        // once the peer blacklists me in meet, my next message is refused and the chat says so
        peer.send("anonymous.user.blacklistuser", AnonymousUser.BlacklistAnonymousUserReq.newBuilder().setToUid(me).build());
        input.getTextEditor().setText("still there?");
        input.getSendBtn().performClick();
        Host.settle(chat);
        // No push carrying the refused text may appear; writing the check as "not a push, or not
        // that text" lets every other packet pass.
        for (PacketData p : peer.received()) {
            assertTrue(!"anonymous.chat.pushMsg".equals(p.getCommand()) || !MiliaoChatMessage.ChatMessagePush
                    .parseFrom(p.getData()).getChatMsg().getMsgBody().contains("still there"));
        }
        // The refusal is checked through the latest toast, compared with the app's own string
        // resource.
        assertEquals(chat.getString(R.string.blocked_user_cannot_send_msg_toast), ShadowToast.getTextOfLatestToast());
    }
}
