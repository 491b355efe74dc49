/*
 * Wraps the pay and live server calls, each in one static method. Each method builds a protobuf
 * request stamped with the current account's uid, puts its bytes in a PacketData under a fixed
 * command string, sends it with sendSync and parses the reply with the matching response type. A
 * reply code of 0 is the only success. Failure surfaces as null, -1 or the server's own code,
 * depending on the method. getCredit and getCreditList also write their results into
 * WalletManager, and getCredit posts a PresenceEvent. The Async variants run the same calls on
 * AsyncExecutor's default pool.
 */
package com.cyvabex.im.library.pay;

import android.os.AsyncTask;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.pay.ui.gift.bean.Gift;
import com.cyvabex.im.library.pay.ui.gift.bean.GiftItem;
import com.cyvabex.im.library.pay.ui.wallet.bean.CreditInfo;
import com.cyvabex.im.library.pay.ui.wallet.bean.LiveIncome;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.proto.LiveC2S;
import com.cyvabex.im.proto.PayC2S;
import com.cyvabex.im.proto.PayCommon;
import com.cyvabex.im.util.AsyncExecutor;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds no fields, so each call builds its own request and result objects and nothing is shared
 * between calls except WalletManager and the EventBus.
 */
public class PayPbHelper {


    /**
     * Asks the server to start a purchase of pay item payId with the given coType and payType. The
     * whole response, carrying the pay URL and referer, comes back only when its code is 0. No
     * reply, unparsable bytes and a non-zero code all return null, so callers cannot tell these
     * apart.
     */
    public static PayC2S.PayAddCreditRsp addCredit(long payId, int coType, int payType) {
        FriendiumLog.error("【PayPbHelper】addCredit "+" payId = "+payId +" , coType = "+coType +" , payType = "+payType);
        PayC2S.PayAddCreditReq.Builder req = PayC2S.PayAddCreditReq.newBuilder();
        // The uid is read from AccountManager3 at call time, so the request belongs to whichever
        // account is current when the method runs.
        req.setUid(AccountManager3.getInstance().getUuid());
        req.setPayId(payId);
        req.setCoType(coType);
        req.setPayType(payType);

        PacketData packetData = new PacketData();
        packetData.setCommand("pay.signal.addCredit");
        packetData.setData(req.build().toByteArray());
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        // A missing reply packet counts as failure before any parsing is tried.
        if (rspData == null) {
            FriendiumLog.error("【PayPbHelper】addCredit rspData = null");
            return null;
        } else {
            try {
                // Protobuf's parseFrom throws InvalidProtocolBufferException on malformed bytes
                // instead of returning null; that case is caught below and logged.
                PayC2S.PayAddCreditRsp rsp = PayC2S.PayAddCreditRsp.parseFrom(rspData.getData());
                if (rsp != null && rsp.getCode() == 0) {
                    FriendiumLog.error("【PayPbHelper】addCredit success "+" payUrl = "+rsp.getPayUrl() +" , Rerferer = "+rsp.getPayRerferer());
                    return rsp;
                } else {
                    FriendiumLog.error("【PayPbHelper】addCredit fail , rsp = "+(rsp == null ? "null" : rsp.getCode()));
                }
            } catch (InvalidProtocolBufferException e) {
                FriendiumLog.error("【PayPbHelper】addCredit InvalidProtocolBufferException = "+e.getMessage());
                e.printStackTrace();
            }
        }
        // Reached after a non-zero code or a parse failure.
        return null;
    }

    // Returns 0 on success, the server's code on failure, or -1 when no valid response arrived.
    public static int giveGift(long giftId, int giftCount, String roomId){
        FriendiumLog.error("【PayPbHelper】giveGift "+" giftId = "+giftId +" , count = "+giftCount +" , roomId = "+roomId);
        // Exactly one Gift entry is built, carrying giftCount copies of giftId. The request's gift
        // list could hold more, but only this one is added.
        PayCommon.Gift.Builder gift = PayCommon.Gift.newBuilder();
        gift.setGiftId(giftId);
        gift.setGiftCount(giftCount);
        PayC2S.PayGiveGiftReq.Builder req = PayC2S.PayGiveGiftReq.newBuilder();
        req.setUid(AccountManager3.getInstance().getUuid());
        req.setRoomId(roomId);
        req.addGifts(gift.build());

        PacketData packetData = new PacketData();
        packetData.setCommand("pay.signal.giveGift");
        packetData.setData(req.build().toByteArray());
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【PayPbHelper】giveGift rspData = null");
            return -1;
        } else {
            try {
                // The reply is read as PayBuyGiftRsp, and only its code field decides the returned
                // value.
                PayC2S.PayBuyGiftRsp rsp = PayC2S.PayBuyGiftRsp.parseFrom(rspData.getData());
                if (rsp != null && rsp.getCode() == 0) {
                    FriendiumLog.error("【PayPbHelper】giveGift success");
                    return 0;
                } else {
                    FriendiumLog.error("【PayPbHelper】giveGift fail , rsp = "+(rsp == null ? "null" : rsp.getCode()));
                    return rsp != null ? rsp.getCode() : -1;
                }
            } catch (InvalidProtocolBufferException e) {
                FriendiumLog.error("【PayPbHelper】giveGift InvalidProtocolBufferException = "+e.getMessage());
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * Same as getCredit(false), so the PresenceEvent posted on success carries false for the
     * wallet flag.
     */
    public static int getCredit() {
        return getCredit(false);
    }

    /**
     * Fetches the account's balances and owned gifts. On success it stores diamonds, coins and the
     * gift list in WalletManager, then posts a PresenceEvent with the diamond count and
     * isShowWallet. It returns 0 on success, the server's code on a non-zero reply, and -1 when no
     * reply came or the bytes failed to parse.
     */
    public static int getCredit(boolean isShowWallet) {
        FriendiumLog.debug("【PayPbHelper】getCredit " + " uin = " + AccountManager3.getInstance().getUuid());
        PayC2S.GetCreditReq.Builder req = PayC2S.GetCreditReq.newBuilder();
        req.setUid(AccountManager3.getInstance().getUuid());

        PacketData packetData = new PacketData();
        packetData.setCommand("pay.signal.getCredit");
        packetData.setData(req.build().toByteArray());
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【PayPbHelper】getCredit rspData = null");
            return -1;
        } else {
            try {
                PayC2S.GetCreditRsp rsp = PayC2S.GetCreditRsp.parseFrom(rspData.getData());
                if (rsp != null && rsp.getCode() == 0) {
                    // Diamonds come from the credit field and coins from the profit field, both
                    // through their profit value. Swapping them would put each balance in the
                    // wrong WalletManager setter.
                    long diamond = rsp.getCredit().getProfit();
                    long coin = rsp.getProfit().getProfit();
                    List<PayCommon.Gift> giftList = rsp.getGiftsList();
                    WalletManager.getInstance().setDiamonds(diamond);
                    WalletManager.getInstance().setCoins(coin);
                    // Protobuf repeated-field getters return an empty list rather than null, so on
                    // success setGiftList is always called. An empty server list passes an empty
                    // list.
                    if (null != giftList) {
                        List<GiftItem> dataList = new ArrayList<>();
                        GiftItem giftItem = null;
                        for (PayCommon.Gift gift : giftList) {
                            giftItem = new GiftItem();
                            giftItem.setGiftId(gift.getGiftId());
                            giftItem.setCount(gift.getGiftCount());
                            // The expire value is copied unchanged from the server's Gift into the
                            // GiftItem.
                            giftItem.setExpireTime(gift.getExpire());
                            dataList.add(giftItem);
                        }
                        WalletManager.getInstance().setGiftList(dataList);
                    }
                    // Posted only after WalletManager has been updated, so a subscriber reading
                    // WalletManager on this event sees the new diamonds, coins and gifts.
                    EventBus.getDefault().post(new EventParams.PresenceEvent(diamond, isShowWallet));
                    FriendiumLog.warn("【PayPbHelper】getCredit success , diamond = "+diamond +" , coin = "+coin);
                    return 0;
                } else {
                    FriendiumLog.error("【PayPbHelper】getCredit fail , rsp = "+(rsp == null ? "null" : rsp.getCode()));
                    return rsp != null ? rsp.getCode() : -1;
                }
            } catch (InvalidProtocolBufferException e) {
                FriendiumLog.error("【PayPbHelper】getCredit InvalidProtocolBufferException = "+e.getMessage());
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * Runs getCredit(true) off the calling thread. The returned code is dropped in onPostExecute,
     * so callers learn of a success only through the PresenceEvent, and a failure gives them no
     * signal at all.
     */
    public static void getCreditAsync() {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Void, Integer>(){

            @Override
            protected Integer doInBackground(Object... objects) {
                return getCredit(true);
            }
            @Override
            protected void onPostExecute(Integer i) {
                super.onPostExecute(i);
            }
        });
    }

    /**
     * Requests the live sessions of roomId between begin and end. Each session becomes a
     * LiveIncome holding its gift profit, open value, seq, anchor id, name, icon and room id.
     * Success returns a list, empty when the server sent no sessions; no reply, a parse failure or
     * a non-zero code returns null.
     */
    public static List<LiveIncome> getPayDetailByTime(long roomId, long begin, long end){
        FriendiumLog.debug("【PayPbHelper】getPayDetailByTime "+" roomId = "+roomId +" , start = "+begin +" , end = "+end);
        LiveC2S.GetRoomLiveListByTimeReq.Builder req = LiveC2S.GetRoomLiveListByTimeReq.newBuilder();
        req.setUid(AccountManager3.getInstance().getUuid());
        // The request takes the room id as a string, so the long is converted, e.g. 1024 is sent
        // as "1024".
        req.setRoomId(String.valueOf(roomId));
        req.setBegin(begin);
        req.setEnd(end);

        PacketData packetData = new PacketData();
        packetData.setCommand("live.signal.getRoomLiveListByTime");
        packetData.setData(req.build().toByteArray());
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【PayPbHelper】getPayDetailByTime rspData = null");
            return null;
        } else {
            try {
                LiveC2S.GetRoomLiveListByTimeRsp rsp = LiveC2S.GetRoomLiveListByTimeRsp.parseFrom(rspData.getData());
                if (rsp != null && rsp.getCode() == 0) {
                    FriendiumLog.warn("【PayPbHelper】getPayDetailByTime success , size = "+rsp.getLiveCount());
                    List<LiveC2S.LiveInfo> list = rsp.getLiveList();
                    List<LiveIncome> incomeList = new ArrayList<>();
                    // An empty session list skips the loop and still returns a non-null empty
                    // list, unlike the failure paths.
                    if (list != null && !list.isEmpty()) {
                        for (LiveC2S.LiveInfo liveInfo : list) {
                            LiveC2S.LiveProfit profit = liveInfo.getGiftProfit();
                            LiveIncome li = new LiveIncome();
                            li.setProfit(profit.getProfit());
                            li.setOpen(liveInfo.getOpen());
                            li.setSeq(liveInfo.getSeq());
                            li.setAnchorId(liveInfo.getAnchorId());
                            li.setAnchorName(liveInfo.getAnchorName());
                            li.setAnchorIcon(liveInfo.getAnchorIcon());
                            // The reply's string room id is parsed back to a long. A non-numeric
                            // value throws NumberFormatException, which the catch below, limited
                            // to InvalidProtocolBufferException, does not handle.
                            li.setRoomId(Long.valueOf(liveInfo.getRoomId()));
                            incomeList.add(li);
                            FriendiumLog.error("【PayPbHelper】getPayDetailByTime setIncome = " + profit.toString());
                        }
                    }
                    return incomeList;
                } else {
                    FriendiumLog.error("【PayPbHelper】getPayDetailByTime fail , rsp = "+(rsp == null ? "null" : rsp.getCode()));
                }
            } catch (InvalidProtocolBufferException e) {
                FriendiumLog.error("【PayPbHelper】getPayDetailByTime InvalidProtocolBufferException = "+e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the server's current gift configuration version. No reply, a parse failure or a
     * non-zero code all give -1; unlike giveGift, a server error code is not passed through.
     */
    public static int getGiftVersion(){
        FriendiumLog.debug("【PayPbHelper】getGiftVersion " + " uin = " + AccountManager3.getInstance().getUuid());
        PayC2S.GetGiftVerReq.Builder req = PayC2S.GetGiftVerReq.newBuilder();
        req.setUid(AccountManager3.getInstance().getUuid());

        PacketData packetData = new PacketData();
        packetData.setCommand("pay.signal.giftVersion");
        packetData.setData(req.build().toByteArray());
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【PayPbHelper】getGiftVersion rspData = null");
            return -1;
        } else {
            try {
                PayC2S.GetGiftVerRsp rsp = PayC2S.GetGiftVerRsp.parseFrom(rspData.getData());
                if (rsp != null && rsp.getCode() == 0) {
                    FriendiumLog.warn("【PayPbHelper】getGiftVersion success, version = "+rsp.getVersion());
                    return rsp.getVersion();
                } else {
                    FriendiumLog.error("【PayPbHelper】getGiftVersion fail , rsp = "+(rsp == null ? "null" : rsp.getCode()));
                    return -1;
                }
            } catch (InvalidProtocolBufferException e) {
                FriendiumLog.error("【PayPbHelper】getGiftVersion InvalidProtocolBufferException = "+e.getMessage());
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * Fetches the gift configuration for the given version and maps each GiftInfo to a Gift. The
     * png URL becomes the cover, the zip URL the download, and the price is the price field's
     * profit value. Localized names and messages become country/text pairs. Success returns a
     * possibly empty list; every failure returns null, and nothing is cached here.
     */
    public static List<Gift> getGiftList(int version){
        FriendiumLog.debug("【PayPbHelper】getGiftList " + " uin = " + AccountManager3.getInstance().getUuid() +" , version = "+version);
        PayC2S.GetGiftConfigReq.Builder req = PayC2S.GetGiftConfigReq.newBuilder();
        req.setUid(AccountManager3.getInstance().getUuid());
        req.setVersion(version);

        PacketData packetData = new PacketData();
        packetData.setCommand("pay.signal.giftConfig");
        packetData.setData(req.build().toByteArray());
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【PayPbHelper】getGiftList rspData = null");
            return null;
        } else {
            try {
                PayC2S.GetGiftConfigRsp rsp = PayC2S.GetGiftConfigRsp.parseFrom(rspData.getData());
                if (rsp != null && rsp.getCode() == 0) {
                    FriendiumLog.warn("【PayPbHelper】getGiftList success , count = "+rsp.getGiftCount());
                    List<PayCommon.GiftInfo> rawList = rsp.getGiftList();
                    List<Gift> giftList = new ArrayList<>();
                    Gift item;
                    if (null != rawList) {
                        for (PayCommon.GiftInfo rawItem : rawList) {
                            item = new Gift();
                            item.setCoverUrl(rawItem.getUrls().getPng());
                            item.setDownloadUrl(rawItem.getUrls().getZip());
                            item.setGiftId(rawItem.getGiftId());
                            item.setPos(rawItem.getPos());
                            item.setType(rawItem.getType());
                            // The price is the profit value nested in the price field, not a
                            // top-level number on the gift.
                            item.setPrice(rawItem.getPrice().getProfit());
                            // Every gift built here starts with rank 0.
                            item.setRank(0);
                            List<PayCommon.Name> namelist = rawItem.getGiftNameList();
                            List<Gift.GiftName> giftNameList = new ArrayList<>();
                            if (null != namelist) {
                                for (PayCommon.Name nameObj : namelist) {
                                    // Each Name becomes a GiftName of country and text, kept in
                                    // server order. For example, entries for two countries give a
                                    // two-element name list.
                                    Gift.GiftName giftName = new Gift.GiftName(nameObj.getCountry(), nameObj.getName());
                                    giftNameList.add(giftName);
                                }
                            }
                            item.setNames(giftNameList);

                            // Messages arrive as the same Name type and use the same conversion as
                            // names, but are stored through setMessages.
                            List<PayCommon.Name> msgList = rawItem.getGiftMsgList();
                            List<Gift.GiftName> giftMsgList = new ArrayList<>();
                            if (null != msgList) {
                                for (PayCommon.Name msgNameItem : msgList) {
                                    Gift.GiftName msgGiftName = new Gift.GiftName(msgNameItem.getCountry(), msgNameItem.getName());
                                    giftMsgList.add(msgGiftName);
                                }
                            }
                            item.setMessages(giftMsgList);
                            giftList.add(item);
                        }
                    }
                    return giftList;
                } else {
                    FriendiumLog.error("【PayPbHelper】getGiftList fail , rsp = "+(rsp == null ? "null" : rsp.getCode()));
                }
            } catch (InvalidProtocolBufferException e) {
                FriendiumLog.error("【PayPbHelper】getGiftList InvalidProtocolBufferException = "+e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Loads the purchasable credit packs for the country code held by WalletManager. Each
     * PayConfig becomes a CreditInfo with its pay id, credit amount, base cost, allowed pay types
     * and per-pay-type real costs. The list is saved in WalletManager and returned. On no reply, a
     * parse failure or a non-zero code it returns null and saves nothing.
     */
    public static List<CreditInfo> getCreditList(){
        // The country code is read before the request is built, so the packs returned match
        // whatever code WalletManager holds at that moment.
        String iso = WalletManager.getInstance().getCountryCode();
        FriendiumLog.debug("【PayPbHelper】getCreditList " + " uin = " + AccountManager3.getInstance().getUuid() + " , iso = "+iso);
        PayC2S.GetPayConfigReq.Builder req = PayC2S.GetPayConfigReq.newBuilder();
        req.setUid(AccountManager3.getInstance().getUuid());
        req.setCountry(iso);

        PacketData packetData = new PacketData();
        packetData.setCommand("pay.signal.payConfig");
        packetData.setData(req.build().toByteArray());
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【PayPbHelper】getCreditList rspData = null");
            return null;
        } else {
            try {
                PayC2S.GetPayConfigRsp rsp = PayC2S.GetPayConfigRsp.parseFrom(rspData.getData());
                if (rsp != null && rsp.getCode() == 0) {
                    FriendiumLog.warn("【PayPbHelper】getCreditList success , rsp = "+rsp.toString());
                    List<PayCommon.PayConfig> payConfigs = rsp.getPayConfList();
                    CreditInfo info;
                    List<CreditInfo> infoList = new ArrayList<>();
                    if (null != payConfigs) {
                        for (PayCommon.PayConfig config : payConfigs) {
                            info = new CreditInfo();
                            info.setPayId(config.getPayId());
                            info.setCredit(config.getCredit().getProfit());
                            info.setCost(config.getCost());
                            // getPayTypeList hands over the message's repeated field, which in
                            // protobuf is a read-only list.
                            info.setPayTypes(config.getPayTypeList());
                            List<PayCommon.PayTypeCost> ptcList = config.getRealCostList();
                            CreditInfo.PayTypeCostItem costItem;
                            List<CreditInfo.PayTypeCostItem> costItemList = new ArrayList<>();
                            if (null != ptcList) {
                                // Each PayTypeCost pairs a pay type with the cost for that type,
                                // so one pack can list a different price for each payment method
                                // beside its base cost.
                                for (PayCommon.PayTypeCost item : ptcList) {
                                    costItem = new CreditInfo.PayTypeCostItem();
                                    costItem.setPayType(item.getPayType());
                                    costItem.setCost(item.getCost());
                                    costItemList.add(costItem);
                                }
                            }
                            info.setRealCosts(costItemList);
                            infoList.add(info);
                        }
                        // On success the list is saved even when the server sent no configs, in
                        // which case an empty list is stored and returned.
                        WalletManager.getInstance().saveCreditList(infoList);
                    }
                    return infoList;
                } else {
                    FriendiumLog.error("【PayPbHelper】getCreditList fail , rsp = "+(rsp == null ? "null" : rsp.getCode()));
                }
            } catch (InvalidProtocolBufferException e) {
                FriendiumLog.error("【PayPbHelper】getCreditList InvalidProtocolBufferException = "+e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Sends a Google Play product id and purchase token so the server can credit the current
     * account. It returns 0 on success, the server's code on a non-zero reply, and -1 when no
     * reply came or the bytes failed to parse.
     */
    public static int confirmGooglePay(String productId, String purchaseToken) {
        // Only the uid and product id go into the log; the purchase token is not logged.
        FriendiumLog.error("【PayPbHelper】confirmGooglePay " + " uin = " + AccountManager3.getInstance().getUuid() + " , productId = "+productId);
        PayC2S.GPayAddCreditReq.Builder req = PayC2S.GPayAddCreditReq.newBuilder();
        req.setUid(AccountManager3.getInstance().getUuid());
        req.setProductId(productId);
        req.setPurchaseToken(purchaseToken);

        PacketData packetData = new PacketData();
        packetData.setCommand("pay.signal.addCreditGPay");
        packetData.setData(req.build().toByteArray());
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【PayPbHelper】confirmGooglePay rspData = null");
            return -1;
        } else {
            try {
                PayC2S.GPayAddCreditRsp rsp = PayC2S.GPayAddCreditRsp.parseFrom(rspData.getData());
                if (rsp != null && rsp.getCode() == 0) {
                    FriendiumLog.error("【PayPbHelper】confirmGooglePay success");
                    return 0;
                } else {
                    FriendiumLog.error("【PayPbHelper】confirmGooglePay fail , rsp = "+(rsp == null ? "null" : rsp.getCode()));
                    return rsp != null ? rsp.getCode() : -1;
                }
            } catch (InvalidProtocolBufferException e) {
                FriendiumLog.error("【PayPbHelper】confirmGooglePay InvalidProtocolBufferException = "+e.getMessage());
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * Runs confirmGooglePay on the default pool and reports its result code in onPostExecute,
     * which AsyncTask runs on the main thread. The listener gets back the same purchase token and
     * isSubs flag, so it can match the result to the purchase it started.
     */
    public static void confirmGooglePayAsync(final String productId, final String purchaseToken, final GooglePayManager.PayListener listener, final boolean isSubs) {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Void, Integer>(){

            @Override
            protected Integer doInBackground(Object... objects) {
                return confirmGooglePay(productId, purchaseToken);
            }
            @Override
            protected void onPostExecute(Integer i) {
                // With a null listener the confirmation still goes to the server, but its result
                // is dropped.
                if(null != listener){
                    listener.onPurchase(purchaseToken, i, isSubs);
                }
            }
        });
    }
}
