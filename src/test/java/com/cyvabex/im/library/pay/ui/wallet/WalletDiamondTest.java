package com.cyvabex.im.library.pay.ui.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.library.pay.PayPbHelper;
import com.cyvabex.im.library.pay.WalletManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The wallet lists the server's diamond packages; buying one answers unpaid and the balance stays. */
@RunWith(RobolectricTestRunner.class)
public class WalletDiamondTest {
    @Test
    public void priceListShowsAndBuyingAnswersUnpaid() throws Exception {
        Host.signUp("931000002", "Nandar");
        WalletDiamondActivity wallet = (WalletDiamondActivity) Host.settle(Host.start(
                new Intent(RuntimeEnvironment.getApplication(), WalletDiamondActivity.class)));
        RecyclerView list = wallet.findViewById(R.id.diamond_recyclerView);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("0", ((TextView) list.getChildAt(0)).getText().toString());
        assertTrue(((TextView) list.getChildAt(2)).getText().toString().startsWith("300"));

        // the 300 package is paid through a server order only: the server answers unpaid
        list.getChildAt(2).performClick();
        Host.settle(wallet);
        assertEquals(wallet.getString(R.string.failed_to_pay), ShadowToast.getTextOfLatestToast());
        // the 60 package goes through Google Play, which sells nothing here
        list.getChildAt(1).performClick();
        Host.settle(wallet);
        assertEquals(0, PayPbHelper.getCredit());
        assertEquals(0, WalletManager.getInstance().getDiamonds());
    }
}
