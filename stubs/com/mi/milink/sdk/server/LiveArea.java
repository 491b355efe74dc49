// Part of the in-process server replacement (see MiLinkServer): live rooms of live groups
// (live.signal.*: start, seats 1-4 by apply/ack, hang-up, heartbeat, room info, past sessions;
// pushes applyPush/ackApplyPush/hangUpPush) and the live square (live.v2.signal.*). A room id is
// the group id. The square starts with the live groups of data/rooms.json (per room: its owner's
// name, group name, category, bio, whether it is on air, the placeholder icon's shape and colour)
// and the banners of data/banners.json (per banner: its type, the room of rooms.json, counted
// from 1, that a type 2 banner opens, the placeholder picture's shape and colour); both are read
// when a square command first needs them: each room's owner is made a user and creates the group
// through mixchat.groupmanage.createLiveGroup, a room on air has its owner as the anchor, and the
// art is put on the loopback HTTP server (HttpArea) under files/live/. The notices of the income
// page are data/notices.json (titles), each with a plain page under files/live/ as its url.
package com.mi.milink.sdk.server;

import com.cyvabex.im.proto.GroupC2S;
import com.cyvabex.im.proto.LiveC2S;
import com.cyvabex.im.proto.LiveSquare;
import com.google.gson.reflect.TypeToken;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.mi.milink.sdk.server.http.HttpArea;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LiveArea implements MiLinkServer.Area {
    public static final int ROLE_ANCHOR = 0;
    public static final int ROLE_GUEST = 1;
    public static final int ROLE_APPLY = 2;
    public static final int ROLE_AUDIENCE = 3;
    public static final int NOT_LIVE = 1;
    public static final int NO_RIGHT = 2;
    public static final int NO_SEAT = 3;
    private static final String P = "live.signal.";
    private static final String Q = "live.v2.signal.";
    private static final int ART_SIZE = 120;

    /** An entry of data/rooms.json. */
    private static final class RoomData {
        String owner;
        String name;
        int type;
        String bio;
        boolean liveOn;
        String shape;
        String color;
    }

    /** An entry of data/banners.json. */
    private static final class BannerData {
        int type;
        int room;
        String shape;
        String color;
    }

    static final class Room {
        final long gid;
        int seq;
        long anchor;
        long open;
        long close;
        long profit;
        final Map<Integer, Long> seats = new LinkedHashMap<>();
        final List<Long> applies = new ArrayList<>();
        final List<LiveC2S.LiveInfo> past = new ArrayList<>();

        Room(long gid) {
            this.gid = gid;
        }

        boolean live() {
            return open != 0 && close == 0;
        }
    }

    private final Map<Long, Room> rooms = new HashMap<>();
    private final List<LiveSquare.Banner> banners = new ArrayList<>();
    private boolean seeded;
    private List<LiveSquare.Notice> notices;
    private MiLinkServer server;
    private GroupArea groups;

    @Override
    public void register(MiLinkServer s) {
        server = s;
        groups = s.area(GroupArea.class);
        s.on(P + "start", this::start);
        s.on(P + "connected", this::connected);
        s.on(P + "apply", this::apply);
        s.on(P + "ackApply", this::ackApply);
        s.on(P + "hangUp", this::hangUp);
        s.on(P + "heartBeat", this::heartBeat);
        s.on(P + "getRoomInfo", this::roomInfo);
        s.on(P + "getRoomLiveListByTime", this::liveList);
        s.on(Q + "banner", this::banner);
        s.on(Q + "roomList", this::roomList);
        s.on(Q + "roomRandom", this::roomRandom);
        s.on(Q + "notice", this::notice);
        s.on(Q + "getUserLiveGroup", this::userLiveGroup);
    }

    /** Puts in the rooms and banners of the data files, once. */
    private void seed() {
        if (seeded) {
            return;
        }
        seeded = true;
        List<RoomData> roomData = PayArea.read("data/rooms.json", new TypeToken<List<RoomData>>() {}.getType());
        List<BannerData> bannerData = PayArea.read("data/banners.json", new TypeToken<List<BannerData>>() {}.getType());
        List<GroupC2S.GroupBaseInfo> made = new ArrayList<>();
        try {
            for (RoomData d : roomData) {
                Peer owner = server.as(server.nextId());
                server.area(UserArea.class).ensure(owner.uid).firstName = d.owner;
                String icon = HttpArea.put("live/room-" + (made.size() + 1) + ".png",
                        HttpArea.picture(d.shape, d.color, ART_SIZE, ART_SIZE, "png"));
                GroupC2S.CreateLiveGroupRsp rsp = GroupC2S.CreateLiveGroupRsp.parseFrom(owner.send(
                        "mixchat.groupmanage.createLiveGroup", GroupC2S.CreateLiveGroupReq.newBuilder().setUid(owner.uid)
                        .setType(d.type).setGroupname(d.name).setAvatar(icon).setBio(d.bio).build()).getData());
                made.add(rsp.getInfo());
                if (d.liveOn) {
                    start(new MiLinkServer.Call(server, owner.uid, P + "start", LiveC2S.LiveStartReq.newBuilder()
                            .setRoomId(String.valueOf(rsp.getInfo().getGroupId())).build().toByteArray()));
                }
            }
            for (BannerData d : bannerData) {
                GroupC2S.GroupBaseInfo g = made.get(d.room - 1);
                banners.add(LiveSquare.Banner.newBuilder().setType(d.type)
                        .setPic(HttpArea.put("live/banner-" + (banners.size() + 1) + ".png",
                                HttpArea.picture(d.shape, d.color, 3 * ART_SIZE, ART_SIZE, "png")))
                        .setUrl("room?id=" + g.getGroupId() + "&name=" + g.getGroupName()).build());
            }
        } catch (IOException e) {
            throw new IllegalStateException("live square not seeded", e);
        }
    }

    private Room room(String id) {
        long gid;
        try {
            gid = Long.parseLong(id);
        } catch (NumberFormatException e) {
            return null;
        }
        if (!groups.exists(gid)) {
            return null;
        }
        Room r = rooms.get(gid);
        if (r == null) {
            r = new Room(gid);
            rooms.put(gid, r);
        }
        return r;
    }

    /** Adds gift profit to the live session of the room (PayArea). */
    public void addProfit(String roomId, long amount) {
        Room r = room(roomId);
        if (r != null && r.live()) {
            r.profit += amount;
        }
    }

    private int role(Room r, long uid) {
        if (r.live() && r.anchor == uid) {
            return ROLE_ANCHOR;
        }
        if (r.seats.containsValue(uid)) {
            return ROLE_GUEST;
        }
        return r.applies.contains(uid) ? ROLE_APPLY : ROLE_AUDIENCE;
    }

    private LiveC2S.LiveRoomInfo info(Room r) {
        LiveC2S.LiveRoomInfo.Builder b = LiveC2S.LiveRoomInfo.newBuilder().setSeq(r.seq)
                .setOwner(groups.owner(r.gid)).setOpen(r.open).setClose(r.close)
                .setLiveProfit(LiveC2S.LiveProfit.newBuilder().setProfit(r.profit))
                .setAnchor(LiveC2S.LiveUser.newBuilder().setUid(r.live() ? r.anchor : 0).setSeatId(0));
        for (Map.Entry<Integer, Long> e : r.seats.entrySet()) {
            b.addGuest(LiveC2S.LiveUser.newBuilder().setUid(e.getValue()).setSeatId(e.getKey()));
        }
        return b.build();
    }

    private MessageLite start(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        LiveC2S.LiveStartReq req = LiveC2S.LiveStartReq.parseFrom(c.data);
        Room r = room(req.getRoomId());
        if (r == null || !groups.isAnchor(r.gid, c.uid)) {
            return LiveC2S.LiveStartRsp.newBuilder().setCode(NO_RIGHT).setMsg("not an anchor").build();
        }
        if (r.live() && r.anchor != c.uid) {
            return LiveC2S.LiveStartRsp.newBuilder().setCode(NO_SEAT).setMsg("live already").build();
        }
        if (!r.live()) {
            r.seq++;
            r.open = server.now();
            r.close = 0;
            r.profit = 0;
            r.anchor = c.uid;
            r.seats.clear();
            r.applies.clear();
        }
        return LiveC2S.LiveStartRsp.newBuilder().setCode(0).build();
    }

    private MessageLite connected(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        Room r = room(LiveC2S.LiveConnectedReq.parseFrom(c.data).getRoomId());
        int code = r != null && r.live() ? 0 : NOT_LIVE;
        return LiveC2S.LiveConnectedRsp.newBuilder().setCode(code).build();
    }

    private LiveC2S.ApplyPush applies(Room r) {
        LiveC2S.ApplyPush.Builder b = LiveC2S.ApplyPush.newBuilder().setRoomId(String.valueOf(r.gid));
        for (long uid : r.applies) {
            b.addApply(LiveC2S.LiveUser.newBuilder().setUid(uid));
        }
        return b.build();
    }

    private MessageLite apply(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        LiveC2S.ApplyReq req = LiveC2S.ApplyReq.parseFrom(c.data);
        Room r = room(req.getRoomId());
        if (r == null || !r.live()) {
            return LiveC2S.ApplyRsp.newBuilder().setCode(NOT_LIVE).setMsg("not live").build();
        }
        if (r.seats.size() >= 4) {
            return LiveC2S.ApplyRsp.newBuilder().setCode(NO_SEAT).setMsg("no seat").build();
        }
        if (!r.applies.contains(c.uid) && !r.seats.containsValue(c.uid)) {
            r.applies.add(c.uid);
        }
        server.push(r.anchor, P + "applyPush", applies(r));
        return LiveC2S.ApplyRsp.newBuilder().setCode(0).build();
    }

    /** action 0 seats the applicant (seat 1-4, the first free one), anything else turns him down. */
    private MessageLite ackApply(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        LiveC2S.AckApplyReq req = LiveC2S.AckApplyReq.parseFrom(c.data);
        Room r = room(req.getRoomId());
        if (r == null || !r.live() || r.anchor != c.uid) {
            return LiveC2S.AckApplyRsp.newBuilder().setCode(NO_RIGHT).setMsg("not the anchor").build();
        }
        if (!r.applies.remove(req.getApplyId())) {
            return LiveC2S.AckApplyRsp.newBuilder().setCode(NO_SEAT).setMsg("no such apply").build();
        }
        int seat = 0;
        if (req.getAction() == 0) {
            for (int i = 1; i <= 4 && seat == 0; i++) {
                if (!r.seats.containsKey(i)) {
                    seat = i;
                }
            }
            if (seat == 0) {
                return LiveC2S.AckApplyRsp.newBuilder().setCode(NO_SEAT).setMsg("no seat").build();
            }
            r.seats.put(seat, req.getApplyId());
        }
        server.push(req.getApplyId(), P + "ackApplyPush", LiveC2S.AckApplyPush.newBuilder().setRoomId(req.getRoomId())
                .setAnchorId(c.uid).setApplyId(req.getApplyId()).setApplySeat(seat).setSeatId(seat).build());
        return LiveC2S.AckApplyRsp.newBuilder().setCode(0).setSeatId(seat).build();
    }

    /** The anchor ends the session; a guest leaves (or the anchor drops him) his seat. */
    private MessageLite hangUp(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        LiveC2S.LiveHangUpReq req = LiveC2S.LiveHangUpReq.parseFrom(c.data);
        Room r = room(req.getRoomId());
        if (r == null || !r.live()) {
            return LiveC2S.LiveHangUpRsp.newBuilder().setCode(NOT_LIVE).setMsg("not live").build();
        }
        long uid = req.getUid();
        if (uid != c.uid && r.anchor != c.uid) {
            return LiveC2S.LiveHangUpRsp.newBuilder().setCode(NO_RIGHT).setMsg("no right").build();
        }
        LiveC2S.LiveHangUpPush.Builder push = LiveC2S.LiveHangUpPush.newBuilder().setRoomId(req.getRoomId())
                .setUid(uid).setOperator(c.uid);
        List<Long> tell = new ArrayList<>();
        LiveC2S.AnchorProfitPush profit = null;
        if (uid == r.anchor) {
            r.close = server.now();
            profit = LiveC2S.AnchorProfitPush.newBuilder().setOpen(r.open).setClose(r.close)
                    .setLiveProfit(LiveC2S.LiveProfit.newBuilder().setProfit(r.profit)).build();
            push.setProfitPush(profit);
            tell.addAll(r.seats.values());
            tell.addAll(r.applies);
            UserArea.User a = server.area(UserArea.class).ensure(r.anchor);
            r.past.add(LiveC2S.LiveInfo.newBuilder().setRoomId(req.getRoomId()).setSeq(r.seq).setOpen(r.open)
                    .setAnchorId(r.anchor).setAnchorName(a.displayName()).setAnchorIcon(a.avatar)
                    .setGiftProfit(LiveC2S.LiveProfit.newBuilder().setProfit(r.profit)).build());
            r.seats.clear();
            r.applies.clear();
        } else {
            r.seats.values().remove(uid);
            r.applies.remove(uid);
            tell.add(r.anchor);
            tell.addAll(r.seats.values());
            if (uid != c.uid) {
                tell.add(uid);
            }
        }
        for (long to : tell) {
            if (to != c.uid) {
                server.push(to, P + "hangUpPush", push.build());
            }
        }
        LiveC2S.LiveHangUpRsp.Builder rsp = LiveC2S.LiveHangUpRsp.newBuilder().setCode(0);
        if (profit != null) {
            rsp.setProfitPush(profit);
        }
        return rsp.build();
    }

    private MessageLite heartBeat(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        Room r = room(LiveC2S.LiveHeartBeatReq.parseFrom(c.data).getRoom());
        int code = r != null && r.live() && role(r, c.uid) <= ROLE_GUEST ? 0 : NOT_LIVE;
        return LiveC2S.LiveHeartBeatRsp.newBuilder().setCode(code).build();
    }

    /** The code tells the room's state (the app reads it so): 0 while on air, NOT_LIVE otherwise. */
    private MessageLite roomInfo(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        Room r = room(LiveC2S.LiveGetRoomInfoReq.parseFrom(c.data).getRoomId());
        if (r == null) {
            return LiveC2S.LiveGetRoomInfoRsp.newBuilder().setCode(NOT_LIVE).setMsg("no room").setRole(ROLE_AUDIENCE).build();
        }
        return LiveC2S.LiveGetRoomInfoRsp.newBuilder().setCode(r.live() ? 0 : NOT_LIVE).setRole(role(r, c.uid))
                .setRoomInfo(info(r)).build();
    }

    private MessageLite liveList(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        LiveC2S.GetRoomLiveListByTimeReq req = LiveC2S.GetRoomLiveListByTimeReq.parseFrom(c.data);
        Room r = room(req.getRoomId());
        LiveC2S.GetRoomLiveListByTimeRsp.Builder rsp = LiveC2S.GetRoomLiveListByTimeRsp.newBuilder().setCode(0);
        if (r != null) {
            for (LiveC2S.LiveInfo li : r.past) {
                if ((req.getBegin() == 0 || li.getOpen() >= req.getBegin()) && (req.getEnd() == 0 || li.getOpen() <= req.getEnd())) {
                    rsp.addLive(li);
                }
            }
        }
        return rsp.build();
    }

    private MessageLite banner(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        LiveSquare.LiveBannerReq.parseFrom(c.data);
        seed();
        return LiveSquare.LiveBannerRsp.newBuilder().setCode(0).addAllBanners(banners).build();
    }

    private LiveSquare.SquareRoom square(GroupC2S.GroupBaseInfo g) {
        Room r = rooms.get(g.getGroupId());
        return LiveSquare.SquareRoom.newBuilder().setGroupId(g.getGroupId()).setGroupName(g.getGroupName())
                .setGroupIcon(g.getGroupIcon()).setType(g.getGroupCategory()).setWeight(g.getMemberCount())
                .setLiveOn(r != null && r.live()).build();
    }

    /** Live groups, the ones on air first; index is the page number. */
    private MessageLite roomList(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        LiveSquare.LiveRoomListReq req = LiveSquare.LiveRoomListReq.parseFrom(c.data);
        seed();
        List<LiveSquare.SquareRoom> all = new ArrayList<>();
        for (GroupC2S.GroupBaseInfo g : groups.groupsWhere(0, true)) {
            if (req.getType() == 0 || g.getGroupCategory() == req.getType()) {
                all.add(square(g));
            }
        }
        all.sort((a, b) -> Boolean.compare(b.getLiveOn(), a.getLiveOn()));
        int limit = req.getLimit() > 0 ? req.getLimit() : 20;
        int from = Math.min(all.size(), req.getIndex() * limit);
        int to = Math.min(all.size(), from + limit);
        return LiveSquare.LiveRoomListRsp.newBuilder().setCode(0).addAllRooms(all.subList(from, to))
                .setMore(to < all.size()).build();
    }

    private MessageLite roomRandom(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        LiveSquare.LiveRoomRandomReq.parseFrom(c.data);
        seed();
        List<LiveSquare.SquareRoom> on = new ArrayList<>();
        for (GroupC2S.GroupBaseInfo g : groups.groupsWhere(0, true)) {
            LiveSquare.SquareRoom sr = square(g);
            if (sr.getLiveOn()) {
                on.add(sr);
            }
        }
        if (on.isEmpty()) {
            return LiveSquare.LiveRoomRandomRsp.newBuilder().setCode(NOT_LIVE).setMsg("nobody is live").build();
        }
        return LiveSquare.LiveRoomRandomRsp.newBuilder().setCode(0)
                .setRoom(on.get((int) (server.now() % on.size()))).build();
    }

    private MessageLite notice(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        LiveSquare.LiveNoticeReq.parseFrom(c.data);
        if (notices == null) {
            notices = new ArrayList<>();
            List<String> titles = PayArea.read("data/notices.json", new TypeToken<List<String>>() {}.getType());
            try {
                for (String title : titles) {
                    notices.add(LiveSquare.Notice.newBuilder().setTitle(title).setUrl(HttpArea.put("live/notice-"
                            + (notices.size() + 1) + ".html", ("<html><body><h1>" + title + "</h1></body></html>")
                            .getBytes(java.nio.charset.StandardCharsets.UTF_8))).build());
                }
            } catch (IOException e) {
                throw new IllegalStateException("notices not served", e);
            }
        }
        return LiveSquare.LiveNoticeRsp.newBuilder().setCode(0).addAllNotices(notices).build();
    }

    private MessageLite userLiveGroup(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        LiveSquare.LiveGroupReq.parseFrom(c.data);
        LiveSquare.LiveGroupRsp.Builder rsp = LiveSquare.LiveGroupRsp.newBuilder().setCode(0);
        for (GroupC2S.GroupBaseInfo g : groups.groupsWhere(c.uid, true)) {
            rsp.addGroups(LiveSquare.LiveGroup.newBuilder().setGroupId(g.getGroupId()).setName(g.getGroupName())
                    .setIcon(g.getGroupIcon()).setGroupCategory(g.getGroupCategory()));
        }
        return rsp.build();
    }
}
