// Part of the in-process server replacement (see MiLinkServer): wallet and gifts (pay.signal.*).
// Payment answers unpaid: no top-up or purchase is ever credited, so balances stay 0, a gift
// that costs anything is refused, and nothing can be withdrawn. The server ships no gift or
// price catalogue (addGift puts one in).
package com.mi.milink.sdk.server;

import com.cyvabex.im.proto.PayC2S;
import com.cyvabex.im.proto.PayCommon;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayArea implements MiLinkServer.Area {
    public static final int UNPAID = 1;
    public static final int NOT_ENOUGH = 2;
    public static final int NO_GIFT = 3;
    private static final String P = "pay.signal.";

    private final List<PayCommon.GiftInfo> gifts = new ArrayList<>();
    private final Map<Long, Long> credit = new HashMap<>();
    private final Map<Long, Long> profit = new HashMap<>();
    private final Map<Long, List<PayC2S.CreditDetail>> details = new HashMap<>();
    private int giftVersion;
    private MiLinkServer server;

    @Override
    public void register(MiLinkServer s) {
        server = s;
        s.on(P + "addCredit", this::addCredit);
        s.on(P + "addCreditGPay", this::addCreditGPay);
        s.on(P + "giveGift", this::giveGift);
        s.on(P + "getCredit", this::getCredit);
        s.on(P + "giftVersion", this::giftVersion);
        s.on(P + "giftConfig", this::giftConfig);
        s.on(P + "payConfig", this::payConfig);
        s.on(P + "withdrawMoney", this::withdraw);
        s.on(P + "getPayDetailByTime", this::detail);
    }

    public void addGift(PayCommon.GiftInfo gift) {
        synchronized (server) {
            gifts.add(gift);
            giftVersion++;
        }
    }

    private static long of(Map<Long, Long> m, long uid) {
        Long v = m.get(uid);
        return v == null ? 0 : v;
    }

    private MessageLite addCredit(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        PayC2S.PayAddCreditReq.parseFrom(c.data);
        return PayC2S.PayAddCreditRsp.newBuilder().setCode(UNPAID).build();
    }

    private MessageLite addCreditGPay(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        PayC2S.GPayAddCreditReq.parseFrom(c.data);
        return PayC2S.GPayAddCreditRsp.newBuilder().setCode(UNPAID).build();
    }

    /** Pays the gifts from the sender's credit; the anchor of the room gets the profit. */
    private MessageLite giveGift(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        PayC2S.PayGiveGiftReq req = PayC2S.PayGiveGiftReq.parseFrom(c.data);
        long cost = 0;
        for (PayCommon.Gift g : req.getGiftsList()) {
            PayCommon.GiftInfo info = null;
            for (PayCommon.GiftInfo gi : gifts) {
                if (gi.getGiftId() == g.getGiftId()) {
                    info = gi;
                }
            }
            if (info == null) {
                return c.fail(NO_GIFT, PayC2S.PayBuyGiftRsp.newBuilder().setCode(NO_GIFT).build());
            }
            cost += info.getPrice().getProfit() * Math.max(1, g.getGiftCount());
        }
        if (cost > of(credit, c.uid)) {
            return c.fail(NOT_ENOUGH, PayC2S.PayBuyGiftRsp.newBuilder().setCode(NOT_ENOUGH).build());
        }
        credit.put(c.uid, of(credit, c.uid) - cost);
        server.area(LiveArea.class).addProfit(req.getRoomId(), cost);
        return PayC2S.PayBuyGiftRsp.newBuilder().setCode(0).build();
    }

    private MessageLite getCredit(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        PayC2S.GetCreditReq.parseFrom(c.data);
        return PayC2S.GetCreditRsp.newBuilder().setCode(0)
                .setCredit(PayCommon.Amount.newBuilder().setProfit(of(credit, c.uid)))
                .setProfit(PayCommon.Amount.newBuilder().setProfit(of(profit, c.uid)))
                .setOwner(PayCommon.Amount.newBuilder().setProfit(0))
                .setAnchor(PayCommon.Amount.newBuilder().setProfit(of(profit, c.uid)))
                .setCurTimestamp(server.now()).build();
    }

    private MessageLite giftVersion(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        PayC2S.GetGiftVerReq.parseFrom(c.data);
        return PayC2S.GetGiftVerRsp.newBuilder().setCode(0).setVersion(giftVersion).build();
    }

    private MessageLite giftConfig(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        PayC2S.GetGiftConfigReq.parseFrom(c.data);
        return PayC2S.GetGiftConfigRsp.newBuilder().setCode(0).addAllGift(gifts).build();
    }

    /** No way to pay is offered. */
    private MessageLite payConfig(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        PayC2S.GetPayConfigReq.parseFrom(c.data);
        return PayC2S.GetPayConfigRsp.newBuilder().setCode(0).build();
    }

    private MessageLite withdraw(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        PayC2S.WithdrawMoneyReq.parseFrom(c.data);
        return PayC2S.WithdrawMoneyRsp.newBuilder().setCode(NOT_ENOUGH).setMsg("nothing to withdraw").build();
    }

    private MessageLite detail(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        PayC2S.GetPayDetailByTimeReq req = PayC2S.GetPayDetailByTimeReq.parseFrom(c.data);
        PayC2S.GetPayDetailByTimeRsp.Builder rsp = PayC2S.GetPayDetailByTimeRsp.newBuilder().setCode(0);
        List<PayC2S.CreditDetail> l = details.get(c.uid);
        if (l != null) {
            for (PayC2S.CreditDetail d : l) {
                if (d.getTimestamp() >= req.getStart() && (req.getEnd() == 0 || d.getTimestamp() <= req.getEnd())) {
                    rsp.addCredits(d);
                }
            }
        }
        return rsp.build();
    }
}
