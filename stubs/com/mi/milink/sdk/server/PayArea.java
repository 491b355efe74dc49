// Part of the in-process server replacement (see MiLinkServer): wallet and gifts (pay.signal.*).
// Payment answers unpaid: no top-up or purchase is ever credited, so balances stay 0, a gift
// that costs anything is refused, and nothing can be withdrawn. The gift catalogue is
// data/gifts.json (per gift: id, pos, type, price, names per country, the placeholder art's shape
// and colour) and the price list of diamond packages is data/pay.json (as payConfig answers it:
// payId, credit in diamonds, cost, payType list, realCost per payType); both are read once when a
// command first needs them.
// The art is made then (one solid shape) and put on the loopback HTTP server (HttpArea) under
// files/gift/: <giftId>.png (the cover) and <giftId>.zip (giftConfig.json and gift.png, what the
// app unzips and reads for a type 0 gift). addGift puts in more gifts.
package com.mi.milink.sdk.server;

import com.cyvabex.im.proto.PayC2S;
import com.cyvabex.im.proto.PayCommon;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.mi.milink.sdk.server.http.HttpArea;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PayArea implements MiLinkServer.Area {
    public static final int UNPAID = 1;
    public static final int NOT_ENOUGH = 2;
    public static final int NO_GIFT = 3;
    private static final String P = "pay.signal.";
    private static final int GIFT_SIZE = 120;

    /** An entry of data/gifts.json. */
    private static final class GiftData {
        long giftId;
        int pos;
        int type;
        long price;
        List<NameData> giftName;
        String shape;
        String color;
    }

    private static final class NameData {
        int country;
        String name;
    }

    /** An entry of data/pay.json. */
    private static final class PayData {
        long payId;
        long credit;
        float cost;
        List<Integer> payType;
        List<CostData> realCost;
    }

    private static final class CostData {
        int payType;
        float cost;
    }

    private final List<PayCommon.GiftInfo> gifts = new ArrayList<>();
    private final List<PayCommon.PayConfig> prices = new ArrayList<>();
    private boolean loaded;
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
            load();
            gifts.add(gift);
            giftVersion++;
        }
    }

    /** Reads data/gifts.json and data/pay.json on first use (the HTTP server is up by then). */
    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        List<GiftData> giftData = read("data/gifts.json", new TypeToken<List<GiftData>>() {}.getType());
        List<PayData> payData = read("data/pay.json", new TypeToken<List<PayData>>() {}.getType());
        try {
            for (GiftData g : giftData) {
                gifts.add(publish(g));
            }
        } catch (IOException e) {
            throw new IllegalStateException("gift art not served", e);
        }
        giftVersion++;
        for (PayData p : payData) {
            PayCommon.PayConfig.Builder b = PayCommon.PayConfig.newBuilder().setPayId(p.payId)
                    .setCredit(PayCommon.Amount.newBuilder().setProfit(p.credit)).setCost(p.cost)
                    .addAllPayType(p.payType);
            for (CostData c : p.realCost) {
                b.addRealCost(PayCommon.PayTypeCost.newBuilder().setPayType(c.payType).setCost(c.cost));
            }
            prices.add(b.build());
        }
    }

    static <T> T read(String name, Type type) {
        try (InputStream in = MiLinkServer.class.getResourceAsStream(name)) {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("no " + name, e);
        }
    }

    /** Makes a gift's cover and pack, puts them on the HTTP server, and returns the gift as the app gets it. */
    private static PayCommon.GiftInfo publish(GiftData g) throws IOException {
        byte[] png = HttpArea.picture(g.shape, g.color, GIFT_SIZE, GIFT_SIZE, "png");
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            zip.putNextEntry(new ZipEntry("giftConfig.json"));
            zip.write(("{\"configList\":[{\"startCount\":1,\"giftImage\":\"gift.png\",\"giftBgAnimation\":\"gift.png\"}]}")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("gift.png"));
            zip.write(png);
            zip.closeEntry();
        }
        PayCommon.GiftInfo.Builder b = PayCommon.GiftInfo.newBuilder().setGiftId(g.giftId).setPos(g.pos)
                .setType(g.type).setPrice(PayCommon.Amount.newBuilder().setProfit(g.price))
                .setUrls(PayCommon.GiftUrls.newBuilder().setPng(HttpArea.put("gift/" + g.giftId + ".png", png))
                        .setZip(HttpArea.put("gift/" + g.giftId + ".zip", zipBytes.toByteArray())));
        for (NameData n : g.giftName) {
            b.addGiftName(PayCommon.Name.newBuilder().setCountry(n.country).setName(n.name));
        }
        return b.build();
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
        load();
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
        load();
        return PayC2S.GetGiftVerRsp.newBuilder().setCode(0).setVersion(giftVersion).build();
    }

    private MessageLite giftConfig(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        PayC2S.GetGiftConfigReq.parseFrom(c.data);
        load();
        return PayC2S.GetGiftConfigRsp.newBuilder().setCode(0).addAllGift(gifts).build();
    }

    /** The price list, the same in every country; buying from it answers unpaid (addCredit, addCreditGPay). */
    private MessageLite payConfig(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        PayC2S.GetPayConfigReq.parseFrom(c.data);
        load();
        return PayC2S.GetPayConfigRsp.newBuilder().setCode(0).addAllPayConf(prices).build();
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
