/*
 * Checks two pay rules without any UI. The first replaces the signed-in account and resets
 * WalletManager so it derives country and currency from that account, then clears the account to
 * get the fallback values. The second saves four gifts through GiftManager, sorts the result of
 * getAvailableGifts in Gift's natural order, and expects only ids 3 and 1, in that order.
 */
package com.cyvabex.im.library.pay;

import static org.junit.Assert.assertEquals;

import com.cyvabex.im.Host;
import com.cyvabex.im.account.AccountInfo;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.library.pay.ui.gift.bean.Gift;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The currency the wallet prices in, and which gifts the picker offers in which order. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {

    @Test
    public void currencyFollowsAccountCountryElseUsd() {
        Host.ready();
        AccountInfo info = new AccountInfo();
        info.setUin(31);
        info.setFirstName("Ko");
        info.setRegion("+95");
        info.setNumber("912345678");
        AccountManager3.getInstance().replaceAccount(info);
        WalletManager wallet = WalletManager.getInstance();
        // reset follows each account change so the wallet drops any values derived from the
        // previous account.
        wallet.reset();
        assertEquals("MM", wallet.getCountryCode());
        assertEquals("MMK", wallet.getCurrencyCode());

        // With no account left, the wallet must fall back to US and USD.
        AccountManager3.getInstance().clearAccount();
        wallet.reset();
        assertEquals("US", wallet.getCountryCode());
        assertEquals("USD", wallet.getCurrencyCode());
    }

    @Test
    public void pickerOffersPlacedGiftsCheapestFirst() {
        Host.ready();
        GiftManager.getInstance().saveGifts(Arrays.asList(
                gift(1, 1L << 32, 1), gift(2, 1, 0), gift(3, 5, 2), gift(4, 2, -1)));
        List<Gift> offered = new ArrayList<>(GiftManager.getInstance().getAvailableGifts());
        Collections.sort(offered);
        assertEquals(2, offered.size());
        assertEquals(3, offered.get(0).getGiftId());
        assertEquals(1, offered.get(1).getGiftId());
    }

    /**
     * Every test gift gets type 2, so the gifts differ only in id, price and position.
     */
    private static Gift gift(long id, long price, int pos) {
        Gift gift = new Gift();
        gift.setGiftId(id);
        gift.setPrice(price);
        gift.setPos(pos);
        gift.setType(2);
        return gift;
    }
}
