/*
 * Checks a secret text in a one-to-one chat. The passcode is preset in preferences, the add menu's
 * item opens a passcode dialog, and the text sent afterwards carries a lock type. Its row then
 * shows the text hidden under a blur until the passcode is typed again. The helper types into
 * whichever dialog was shown last, so it must follow straight after the action that shows the
 * dialog.
 */
package com.cyvabex.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.base.views.PasswordView;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.views.InputPanelViewV6;
import com.cyvabex.im.util.PreferenceUtils;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Secret mode: the menu's secret item asks for the passcode, the next text goes out locked, and a tap on
 * the lock asks for the passcode again and opens it. */
@RunWith(RobolectricTestRunner.class)
public class SecretMessageTest {
    /** Types the passcode into the check the chat put up. */
    static void enterPasscode(String code) {
        // getLatestDialog returns the most recently shown dialog; if the click showed none, this
        // call fails.
        PasswordView digits = ShadowDialog.getLatestDialog().findViewById(R.id.passwordView);
        // Commits the whole code through the view's input connection in one call, as a keyboard
        // would.
        digits.onCreateInputConnection(new EditorInfo()).commitText(code, 1);
    }

    @Test
    public void secretTextIsSentLockedAndOpened() throws Exception {
        long me = Host.signUp("912300131", "Aye");
        Peer peer = MiLinkServer.get().signUp("+95", "912300132");
        // set before in Settings > Privacy, and the secret tip seen once
        PreferenceUtils.setFingerPassword(me, "2468");
        PreferenceUtils.setMainBoolean("show_secret_usertip", true);
        Activity chat = Host.openChat(0, peer.uid);
        InputPanelViewV6 panel = chat.findViewById(R.id.input_pannel);

        // The add button opens the attach menu, whose back_item entry starts secret mode.
        panel.getAddBtn().performClick();
        ChatAttachTest.menuItem(chat, R.id.back_item).performClick();
        enterPasscode("2468");
        Host.settle(chat);
        // The secrity_text indicator shows that secret mode is on; after the send it must be
        // hidden again.
        assertTrue(panel.findViewById(R.id.secrity_text).isShown());
        panel.getTextEditor().setText("psst");
        panel.getSendBtn().performClick();
        Host.waitFor(() -> peer.received().size() == 1);
        assertTrue(!panel.findViewById(R.id.secrity_text).isShown());

        RecyclerView list = chat.findViewById(R.id.recyclerView);
        MessageChatAdapter adapter = (MessageChatAdapter) list.getAdapter();
        Host.waitFor(() -> adapter.getItemCount() == 1);
        ChatMessage sent = adapter.getItems().get(0);
        // The sent message carries lock type 2; only the value is compared.
        assertEquals(2, sent.getMsgLockType());
        // Measure and layout make the first row's view holder exist.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        View text = row.findViewById(R.id.msg_txt);
        // A locked row has its text nearly transparent and a blur cover laid out with a height.
        assertTrue(text.getAlpha() < 0.1f && row.findViewById(R.id.lock_blur).getHeight() > 0);
        row.findViewById(R.id.lock_blur).performClick();
        enterPasscode("2468");
        // Fully opaque text means the row was opened.
        Host.waitFor(() -> text.getAlpha() == 1f);
    }
}
