/*
 * Signs up a user who has no diamonds, creates a live group and opens its chat, then attaches a
 * GiftPickerView so it syncs the gift catalogue from the server. After the gift art has
 * downloaded, the first picker page must hold three gifts, the first with the expected name, and
 * art for gifts 1 and 3 must be stored. Sending gift 1 must raise the recharge dialog without
 * spending, and the server must refuse a direct give with NOT_ENOUGH. The dialog's positive button
 * must then start WalletDiamondActivity. idle advances the main looper in small steps while
 * letting background threads run.
 */
package com.cyvabex.im.library.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.group.ui.creat.LiveCreatPbHelper;
import com.cyvabex.im.library.pay.ui.gift.GiftPickerView;
import com.cyvabex.im.library.pay.ui.gift.GiftUtils;
import com.cyvabex.im.library.pay.ui.gift.bean.Gift;
import com.cyvabex.im.library.pay.ui.wallet.WalletDiamondActivity;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The gift panel syncs the server's catalogue (and its art); a gift the balance can't pay is refused. */
@RunWith(RobolectricTestRunner.class)
public class GiftTest {
    /**
     * Each step moves the main looper's clock 100 ms forward and runs the tasks due, then sleeps
     * 10 ms of real time so background threads can post their results; 5 steps cover 500 ms of
     * looper time.
     */
    private static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    @Test
    public void catalogueSyncsAndUnpaidGiftIsRefused() throws Exception {
        Host.signUp("931000004", "Su");
        // Only the new group's id is kept; the other arguments are passed as given.
        long room = LiveCreatPbHelper.createLiveGroup("Gift room", "", "", 0).getGroupId();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageChatActivity.class);
        // Type 1 with the group id as extra_target opens the group's chat, the same way the other
        // live tests open it.
        intent.putExtra("extra_buddy_type", 1);
        intent.putExtra("extra_target", room);
        Activity chat = Host.settle(Host.start(intent));
        GiftPickerView picker = new GiftPickerView(chat);
        ((ViewGroup) chat.findViewById(android.R.id.content)).addView(picker);
        // The test waits for gift 3's art and then idles so the picker's grid fills from the
        // synced catalogue.
        Host.waitFor(() -> GiftUtils.isDownloaded(3, 0));
        idle(5);

        // The first child of the view pager is the first page, and its grid holds the gifts on
        // that page.
        GridView page = (GridView) ((ViewGroup) picker.findViewById(R.id.gift_picker_viewpager)).getChildAt(0)
                .findViewById(R.id.gift_picker_item_grid);
        assertEquals(3, page.getAdapter().getCount());
        List<Gift> gifts = GiftManager.getInstance().getAvailableGifts();
        assertEquals("Rose", GiftUtils.getGiftName(gifts.get(0)));
        assertTrue(GiftUtils.isDownloaded(1, 0) && GiftUtils.isDownloaded(3, 0));

        // With a balance of 0, sending gift 1 must stop at the recharge prompt.
        picker.sendGift(GiftManager.getInstance().getGift(1));
        AlertDialog recharge = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(chat.getString(R.string.recharge_tip_toast), shadowOf(recharge).getMessage().toString());
        assertEquals(0, WalletManager.getInstance().getDiamonds());
        // Calling the server directly shows that the refusal also happens on the server, not only
        // in the picker; the arguments are passed as given.
        assertEquals(com.mi.milink.sdk.server.PayArea.NOT_ENOUGH, PayPbHelper.giveGift(1, 1, String.valueOf(room)));

        recharge.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        // getNextStartedActivity returns the intent that the button click started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WalletDiamondActivity.class.getName(), next.getComponent().getClassName());
    }
}
