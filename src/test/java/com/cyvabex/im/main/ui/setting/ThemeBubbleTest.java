/*
 * Checks that bubble 1119 from the MiLink server is offered in the bubble picker, that picking and
 * confirming it makes it the current bubble, and that a chat message sent afterwards carries that
 * id as its style and is drawn with a nine-patch background. The test waits for the bubble to
 * enter BubbleManager's cache before opening the picker, and for its image file to exist before
 * tapping it. The native graphics mode and fixed screen qualifiers are what the two screenshots
 * are taken under.
 */
package com.cyvabex.im.main.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.chat.views.InputPanelViewV6;
import com.cyvabex.im.main.app.BubbleManager;
import com.cyvabex.im.main.app.ThemeItem;
import com.cyvabex.im.main.ui.adapter.MessageAdapter;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.ThemeUtils;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Theme -> Message bubble lists the server's bubbles with their downloaded art; the one chosen dresses the messages sent in a chat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ThemeBubbleTest {
    @Test
    public void chooseBubbleAndChat() throws Exception {
        Host.signUp("912510001", "Su");
        Peer peer = MiLinkServer.get().signUp("+95", "912510002");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity main = Host.launch();
        Host.waitFor(() -> BubbleManager.bubbleCache.containsKey(1119));

        Activity picker = Host.settle(Host.start(new Intent(main, ThemeBubbleActivity.class)));
        RecyclerView grid = picker.findViewById(R.id.recyclerView);
        List<ThemeItem> offered = ((MessageAdapter) grid.getAdapter()).getItems();
        // Scans every offered theme and keeps the last index whose id is 1119; for ids [a, 1119,
        // b] mint ends at 1. It stays 0 when nothing matches, so the next assertion also treats
        // position 0 as not found.
        int mint = 0;
        for (int i = 0; i < offered.size(); i++) {
            mint = offered.get(i).themeId == 1119 ? i : mint;
        }
        assertTrue("the server's bubble is not offered", mint > 0);
        Host.waitFor(() -> new File(StoragePaths.bubbleCacheDir + "1119.9.png").exists());
        grid.findViewHolderForAdapterPosition(mint).itemView.performClick();
        assertEquals("Mint", ((TextView) picker.findViewById(R.id.bubble_tip)).getText().toString());
        Host.settle(picker);
        Host.screenshot(picker, "bubble-picker");
        picker.findViewById(R.id.base_title_bar_right_btn).performClick();
        assertEquals(1119, ThemeUtils.getBubble());

        Activity chat = Host.openChat(0, peer.uid);
        InputPanelViewV6 panel = chat.findViewById(R.id.input_pannel);
        panel.getTextEditor().setText("in my new bubble");
        panel.getSendBtn().performClick();
        Host.waitFor(() -> !peer.received().isEmpty());
        // The message the peer received is decoded as a ChatMessagePush, so the chosen bubble id
        // must travel with the message as its style, not only be applied on this phone.
        assertEquals(1119, MiliaoChatMessage.ChatMessagePush.parseFrom(peer.received().get(0).getData()).getChatMsg().getStyle());
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);
        Host.settle(chat);
        Host.screenshot(chat, "chat-bubble");
        // A new holder is created and bound to row 0 directly, so the check reads the background
        // the adapter sets instead of depending on which rows the list has attached.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(row, 0);
        assertTrue(row.itemView.findViewById(R.id.content_layout).getBackground() instanceof NinePatchDrawable);
    }
}
