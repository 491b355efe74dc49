/*
 * Runs a live room's gift panel against MiLinkServer's pay area. The test adds a zero-price gift
 * with id 9 to the server's gift list and lets LiveRandomActivity start a room. It opens the
 * room's chat once the card's main view exists and gift 9 is downloaded. send taps a gift on the
 * panel's first page and then the popup it opens. The free gift must add one message of type 70
 * without a dialog, while gift 1 must raise the recharge dialog and add nothing.
 */
package com.cyvabex.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.library.pay.ui.gift.GiftPickerView;
import com.cyvabex.im.library.pay.ui.gift.GiftUtils;
import com.cyvabex.im.library.pay.ui.gift.bean.Gift;
import com.cyvabex.im.live.LiveCardView;
import com.cyvabex.im.live.view.LiveMainView;
import com.cyvabex.im.live.ui.random.LiveRandomActivity;
import com.cyvabex.im.proto.PayC2S;
import com.cyvabex.im.proto.PayCommon;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.PayArea;
import com.mi.milink.sdk.server.Peer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** In a live room's chat: the live card's gift button opens the gift panel; a free gift is sent, a gift
 * dearer than the balance is refused. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatGiftTest {
    /**
     * Takes the view pager's child at index 0 as the first page and returns that page's grid.
     */
    static GridView firstPage(GiftPickerView picker) {
        return ((ViewGroup) picker.findViewById(R.id.gift_picker_viewpager)).getChildAt(0)
                .findViewById(R.id.gift_picker_item_grid);
    }

    /** Taps the gift of the panel's first page, then its send popup. */
    static void send(GiftPickerView picker, long giftId) {
        GridView grid = firstPage(picker);
        // The width is fixed at 720 pixels and the height spec of 0 is UNSPECIFIED; laying out
        // 2000 pixels tall gives the page's cells child views to click.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), 0);
        grid.layout(0, 0, 720, 2000);
        int pos = 0;
        // The loop has no end check, so giftId must be on the first page.
        while (((Gift) grid.getAdapter().getItem(pos)).getGiftId() != giftId) {
            pos++;
        }
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        // The send popup is the application's latest PopupWindow, and clicking its root view sends
        // the gift.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.gift_pop_root).performClick();
    }

    @Test
    public void giftPanelSendsAndRefuses() throws Exception {
        Host.signUp("912300151", "Aye");
        // the server's function bits with the wallet on (bit 2), as it gives them to a wallet user
        AccountManager3.getInstance().getAccount().setLoginTime(4);
        Peer other = MiLinkServer.get().signUp("+95", "912300152");
        // The first gift in the server's config, fetched as the other user, serves as the template
        // for the new gift.
        PayCommon.GiftInfo rose = PayC2S.GetGiftConfigRsp.parseFrom(other.send("pay.signal.giftConfig",
                PayC2S.GetGiftConfigReq.newBuilder().build()).getData()).getGift(0);
        // The copy keeps the template's other fields but gets id 9, position 4, a profit of 0 and
        // the single name "Smile".
        MiLinkServer.get().area(PayArea.class).addGift(rose.toBuilder().setGiftId(9).setPos(4)
                .setPrice(PayCommon.Amount.newBuilder().setProfit(0)).clearGiftName()
                .addGiftName(PayCommon.Name.newBuilder().setCountry(0).setName("Smile")).build());

        Host.start(new Intent(RuntimeEnvironment.getApplication(), LiveRandomActivity.class));
        Intent room = null;
        // Polls up to 100 times, moving the main looper 100 ms each time, until the room is
        // started.
        for (int i = 0; i < 100 && room == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            room = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Activity chat = Host.settle(Host.start(room));
        LiveCardView card = chat.findViewById(R.id.live_cardview);
        Host.waitFor(() -> card.getMMainView() != null && GiftUtils.isDownloaded(9, 0));
        GiftPickerView picker = chat.findViewById(R.id.gift_picker);
        assertEquals(View.GONE, picker.getVisibility());
        LiveMainView main = card.getMMainView();
        main.findViewById(main.getID_IMAGE_GIFT()).performClick();
        Host.settle(chat);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // the panel slides in from its first drawing on
        Host.settle(chat);
        Host.screenshot(chat, "chat-gift-picker");
        GridView page = firstPage(picker);
        // The page's last item must be visible, so the whole first page fits on screen.
        assertEquals(page.getCount() - 1, page.getLastVisiblePosition());

        RecyclerView list = chat.findViewById(R.id.recyclerView);
        MessageChatAdapter adapter = (MessageChatAdapter) list.getAdapter();
        int before = adapter.getItemCount();
        send(picker, 9);
        // No alert dialog means the free gift was not refused; the list must then grow by exactly
        // one message.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
        Host.waitFor(() -> adapter.getItemCount() == before + 1);
        assertEquals(70, adapter.getItems().get(before).getMessageType());

        // Gift 1 costs more than the balance, so the latest dialog must show
        // R.string.recharge_tip_toast.
        send(picker, 1);
        assertEquals(chat.getString(R.string.recharge_tip_toast),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Host.settle(chat);
        // After settling, the count is still before + 1, so the refused gift added no message.
        assertEquals(before + 1, adapter.getItemCount());
    }
}
