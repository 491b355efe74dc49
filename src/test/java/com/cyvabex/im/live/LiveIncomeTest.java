/*
 * Signs up an owner, creates a live group, then starts and hangs up one live session through
 * LiveSignalManager so the room has a session. It then goes from personal live management to the
 * income screen, from there to the owner's live groups and into one group's coin records, and from
 * the income screen to the bills screen. tap clicks a view and returns the activity Host.settle
 * yields, and each step casts that result to the screen it expects next.
 */
package com.cyvabex.im.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.group.ui.creat.LiveCreatPbHelper;
import com.cyvabex.im.group.ui.live.GroupOwnerLiveListActivity;
import com.cyvabex.im.library.pay.ui.wallet.WalletCoinActivity;
import com.cyvabex.im.live.ui.credit.CreditInfoActivity;
import com.cyvabex.im.live.ui.incom.LiveInComeActivity;
import com.cyvabex.im.main.ui.activity.PersionalLiveActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Live management opens the owner's income (nothing to withdraw), his live groups, a room's sessions and the bills. */
@RunWith(RobolectricTestRunner.class)
public class LiveIncomeTest {
    /**
     * Callers cast the result to the screen the click opens, so this relies on Host.settle
     * returning the activity now in front.
     */
    private static Activity tap(Activity activity, View view) {
        view.performClick();
        return Host.settle(activity);
    }

    @Test
    public void ownerSeesIncomeGroupsSessionsAndBills() throws Exception {
        long uin = Host.signUp("931000005", "Mya");
        String room = String.valueOf(LiveCreatPbHelper.createLiveGroup("Owner room", "", "", 0).getGroupId());
        LiveSignalManager.INSTANCE.startLive(uin, room, null);
        // A 300 ms real-time pause separates the start of the session from its hang-up.
        Thread.sleep(300);
        LiveSignalManager.INSTANCE.sendHangUp(room, uin, null);

        Activity manage = Host.start(new Intent(RuntimeEnvironment.getApplication(), PersionalLiveActivity.class));
        // A height above zero shows that the host coin row is laid out and visible.
        assertTrue(manage.findViewById(R.id.host_layout_coin).getHeight() > 0);
        LiveInComeActivity income = (LiveInComeActivity) tap(manage, manage.findViewById(R.id.group_layout_coin));
        // With nothing earned, the withdraw button must be disabled.
        assertFalse(income.findViewById(R.id.txt_btn_withdraw).isEnabled());

        GroupOwnerLiveListActivity groups = (GroupOwnerLiveListActivity) tap(income, income.findViewById(R.id.item_bill_coin));
        assertEquals("Owner room", groups.getAdapter().getGroup(0).getGroupName());
        RecyclerView list = groups.findViewById(R.id.recyclerView);
        WalletCoinActivity coins = (WalletCoinActivity) tap(groups, list.findViewHolderForAdapterPosition(0).itemView);
        // The room's coin list must hold two rows, and the stopped refresh spinner shows that
        // loading has finished.
        assertEquals(2, ((RecyclerView) coins.findViewById(R.id.coin_recyclerView)).getAdapter().getItemCount());
        assertFalse(((SwipeRefreshLayout) coins.findViewById(R.id.coin_swipeLayout)).isRefreshing());

        CreditInfoActivity bills = (CreditInfoActivity) tap(income, income.findViewById(R.id.item_bill_cash));
        // With no bills, the empty text must be shown.
        assertEquals(View.VISIBLE, bills.findViewById(R.id.empty_text).getVisibility());
    }
}
