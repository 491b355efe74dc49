// Part of the in-process server replacement (see MiLinkServer): voice/video call signalling
// (voip.signal.*: rooms, offer/ack/answer/hang-up, video and mute, recover, pushed to the other
// users of the room) and the call history each user gets when a room closes (call list,
// watermarks, read marks, deletion, missed-call push).
package com.mi.milink.sdk.server;

import com.cyvabex.im.proto.VoipC2S;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VoipArea implements MiLinkServer.Area {
    public static final int INVITED = 0;
    public static final int RINGING = 1;
    public static final int JOINED = 2;
    public static final int LEFT = 3;
    public static final int NO_ROOM = 404;
    public static final int NOT_IN_ROOM = 403;
    public static final int BUSY = 210;
    public static final int HANGUP = 211;
    public static final int REJECT = 212;
    public static final int MISSED = 213;
    private static final String P = "voip.signal.";

    static final class Room {
        final long id;
        final int type;
        final long caller;
        final long startTime;
        long closeTime;
        int offers;
        final Map<Long, Integer> users = new LinkedHashMap<>();
        final Map<Long, Integer> causes = new HashMap<>();
        final Map<Long, Boolean> answered = new HashMap<>();

        Room(long id, int type, long caller, long startTime) {
            this.id = id;
            this.type = type;
            this.caller = caller;
            this.startTime = startTime;
        }
    }

    private final Map<Long, Room> rooms = new HashMap<>();
    private final Map<Long, List<VoipC2S.CallInfo>> calls = new HashMap<>();
    private final Map<Long, Map<String, VoipC2S.Watermark>> watermarks = new HashMap<>();
    private final Map<Long, Integer> callSeq = new HashMap<>();
    private MiLinkServer server;

    @Override
    public void register(MiLinkServer s) {
        server = s;
        s.on(P + "createRoom", this::createRoom);
        s.on(P + "getRoomInfo", this::getRoomInfo);
        s.on(P + "offer", this::offer);
        s.on(P + "ackOffer", this::ackOffer);
        s.on(P + "answer", this::answer);
        s.on(P + "recover", this::recover);
        s.on(P + "video", this::video);
        s.on(P + "ackVideo", this::ackVideo);
        s.on(P + "mute", this::mute);
        s.on(P + "heartBeat", this::heartBeat);
        s.on(P + "connected", this::connected);
        s.on(P + "hangUp", this::hangUp);
        s.on(P + "getCallList", this::getCallList);
        s.on(P + "syncCallList", this::syncCallList);
        s.on(P + "getCallInfo", this::getCallInfo);
        s.on(P + "getWatermark", this::getWatermark);
        s.on(P + "read", this::read);
        s.on(P + "delCallRecord", this::delCallRecord);
    }

    private Room room(String id) {
        try {
            return rooms.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private VoipC2S.RoomInfo info(Room r) {
        VoipC2S.RoomInfo.Builder b = VoipC2S.RoomInfo.newBuilder().setRoomId(String.valueOf(r.id)).setType(r.type)
                .setCloseTime(r.closeTime);
        for (Map.Entry<Long, Integer> e : r.users.entrySet()) {
            b.addUsers(VoipC2S.UserCallStatus.newBuilder().setUid(e.getKey()).setStatus(e.getValue()));
        }
        return b.build();
    }

    private boolean open(Room r, long uid) {
        return r != null && r.closeTime == 0 && r.users.containsKey(uid);
    }

    /** Pushes to everybody of the room who has not left, but uid. */
    private void toOthers(Room r, long uid, String cmd, MessageLite msg) {
        for (Map.Entry<Long, Integer> e : r.users.entrySet()) {
            if (e.getKey() != uid && e.getValue() != LEFT) {
                server.push(e.getKey(), P + cmd, msg);
            }
        }
    }

    /** A user who is ringing or talking in another open room is busy. */
    private boolean busy(long uid, Room except) {
        for (Room r : rooms.values()) {
            Integer st = r.users.get(uid);
            if (r != except && r.closeTime == 0 && st != null && (st == RINGING || st == JOINED)) {
                return true;
            }
        }
        return false;
    }

    private void leave(Room r, long uid, int cause) {
        r.users.put(uid, LEFT);
        r.causes.put(uid, cause);
        int left = 0;
        for (int st : r.users.values()) {
            if (st != LEFT) {
                left++;
            }
        }
        if (left <= 1) {
            close(r);
        }
    }

    /**
     * Closes the room; every user of it gets a call record, callees who never answered a missed call.
     * A record names the caller only to the callees (0: the user called); a caller whom nobody
     * answered gets the cause of a callee's refusal (declined / busy), else a cancelled call.
     */
    private void close(Room r) {
        r.closeTime = server.now();
        List<Long> all = new ArrayList<>(r.users.keySet());
        boolean talked = !r.answered.isEmpty();
        Integer refused = null;
        for (Map.Entry<Long, Integer> e : r.causes.entrySet()) {
            if (e.getKey() != r.caller && e.getValue() != HANGUP) {
                refused = e.getValue();
            }
        }
        for (long uid : all) {
            Integer own = r.causes.get(uid);
            boolean missed = uid != r.caller && !r.answered.containsKey(uid) && (own == null || own == HANGUP);
            if (uid == r.caller && own == null && refused != null) {
                own = refused;
            }
            int cause = r.answered.containsKey(uid) || (uid == r.caller && talked) ? HANGUP
                    : own != null && own != HANGUP ? own : MISSED;
            int seq = callSeq.merge(uid, 1, Integer::sum);
            VoipC2S.CallInfo call = VoipC2S.CallInfo.newBuilder().setRoomSN(r.id).setType(r.type)
                    .setStartTime(r.startTime).setEndTime(r.closeTime).setCause(cause)
                    .setCaller(uid == r.caller ? 0 : r.caller).setSeq(seq).addAllPeer(all).build();
            List<VoipC2S.CallInfo> list = calls.get(uid);
            if (list == null) {
                list = new ArrayList<>();
                calls.put(uid, list);
            }
            list.add(call);
            if (missed) {
                server.push(uid, P + "missedCallPush", VoipC2S.MissedCallPush.newBuilder().setCaller(r.caller)
                        .setCallee(uid).setRoom(String.valueOf(r.id)).setSeq(seq).setTime(r.startTime)
                        .setType(r.type).build());
            }
            r.users.put(uid, LEFT);
        }
    }

    private MessageLite createRoom(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        VoipC2S.CreateRoomReq req = VoipC2S.CreateRoomReq.parseFrom(c.data);
        if (busy(c.uid, null)) {
            return VoipC2S.CreateRoomRsp.newBuilder().setCode(BUSY).setMsg("busy").build();
        }
        Room r = new Room(server.nextId(), req.getType(), c.uid, server.now());
        r.users.put(c.uid, JOINED);
        rooms.put(r.id, r);
        return VoipC2S.CreateRoomRsp.newBuilder().setCode(0).setRoom(String.valueOf(r.id)).build();
    }

    private MessageLite getRoomInfo(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        Room r = room(VoipC2S.GetRoomInfoReq.parseFrom(c.data).getRoom());
        if (r == null) {
            return VoipC2S.GetRoomInfoRsp.newBuilder().setCode(NO_ROOM).setMsg("no room").build();
        }
        return VoipC2S.GetRoomInfoRsp.newBuilder().setCode(0).setRoomInfo(info(r)).build();
    }

    /** Invites peers (first call or adding people); each gets offerPush. */
    private MessageLite offer(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        VoipC2S.OfferReq req = VoipC2S.OfferReq.parseFrom(c.data);
        Room r = room(req.getRoom());
        if (!open(r, c.uid)) {
            return VoipC2S.OfferRsp.newBuilder().setCode(NO_ROOM).setMsg("no room").build();
        }
        RelationArea relation = server.area(RelationArea.class);
        List<Long> invited = new ArrayList<>();
        for (long peer : req.getPeerList()) {
            if (peer == c.uid || server.area(UserArea.class).get(peer) == null || relation.isBlocked(peer, c.uid)) {
                continue;
            }
            Integer st = r.users.get(peer);
            if (st == null || st == LEFT) {
                r.users.put(peer, INVITED);
                r.causes.remove(peer);
                invited.add(peer);
            }
        }
        if (invited.isEmpty()) {
            return VoipC2S.OfferRsp.newBuilder().setCode(REJECT).setMsg("nobody to call").build();
        }
        r.offers++;
        VoipC2S.OfferPush push = VoipC2S.OfferPush.newBuilder().setSeq(r.offers).setRoomInfo(info(r))
                .setUid(c.uid).addAllPeer(req.getPeerList()).build();
        for (long peer : invited) {
            server.push(peer, P + "offerPush", push);
        }
        return VoipC2S.OfferRsp.newBuilder().setCode(0).build();
    }

    /** action 0: ringing here; otherwise refused (busy). */
    private MessageLite ackOffer(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        VoipC2S.AckOfferReq req = VoipC2S.AckOfferReq.parseFrom(c.data);
        Room r = room(req.getRoom());
        if (!open(r, c.uid)) {
            return VoipC2S.AckOfferRsp.newBuilder().setCode(NO_ROOM).setMsg("no room").build();
        }
        server.push(req.getPeer(), P + "ackOfferPush", VoipC2S.AckOfferPush.newBuilder().setRoom(req.getRoom())
                .setUid(c.uid).setAction(req.getAction()).build());
        if (req.getAction() == 0) {
            r.users.put(c.uid, RINGING);
        } else {
            // the caller's client reads no action from the ack: a busy callee hangs up with cause busy
            toOthers(r, c.uid, "hangUpPush", VoipC2S.HangUpPush.newBuilder().setRoom(req.getRoom()).setUid(c.uid)
                    .setCause(BUSY).build());
            leave(r, c.uid, BUSY);
        }
        return VoipC2S.AckOfferRsp.newBuilder().setCode(0).build();
    }

    private static boolean accepts(int action) {
        return action == 0 || action == 200 || action == 202;
    }

    private MessageLite answer(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        VoipC2S.AnswerReq req = VoipC2S.AnswerReq.parseFrom(c.data);
        Room r = room(req.getRoom());
        if (!open(r, c.uid)) {
            return VoipC2S.AnswerRsp.newBuilder().setCode(NO_ROOM).setMsg("no room").build();
        }
        toOthers(r, c.uid, "answerPush", VoipC2S.AnswerPush.newBuilder().setRoom(req.getRoom()).setUid(c.uid)
                .setAction(req.getAction()).build());
        if (accepts(req.getAction())) {
            r.users.put(c.uid, JOINED);
            r.answered.put(c.uid, true);
        } else {
            leave(r, c.uid, req.getAction() == BUSY ? BUSY : REJECT);
        }
        return VoipC2S.AnswerRsp.newBuilder().setCode(0).build();
    }

    private MessageLite recover(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        VoipC2S.RecoverReq req = VoipC2S.RecoverReq.parseFrom(c.data);
        Room r = room(req.getRoomId());
        if (r == null || r.closeTime != 0 || !r.users.containsKey(c.uid)) {
            return VoipC2S.RecoverRsp.newBuilder().setCode(NO_ROOM).setMsg("no room").build();
        }
        r.users.put(c.uid, JOINED);
        toOthers(r, c.uid, "recoverPush", VoipC2S.RecoverPush.newBuilder().setRoomId(req.getRoomId()).setUid(c.uid).build());
        return VoipC2S.RecoverRsp.newBuilder().setCode(0).setRoomInfo(info(r)).build();
    }

    private MessageLite video(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        VoipC2S.VideoReq req = VoipC2S.VideoReq.parseFrom(c.data);
        Room r = room(req.getRoomId());
        if (!open(r, c.uid)) {
            return VoipC2S.VideoRsp.newBuilder().setCode(NO_ROOM).setMsg("no room").build();
        }
        toOthers(r, c.uid, "videoPush", VoipC2S.VideoPush.newBuilder().setRoomId(req.getRoomId()).setUid(c.uid)
                .setOff(req.getOff()).build());
        return VoipC2S.VideoRsp.newBuilder().setCode(0).setType(r.type).build();
    }

    private MessageLite ackVideo(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        VoipC2S.AckVideoReq req = VoipC2S.AckVideoReq.parseFrom(c.data);
        Room r = room(req.getRoomId());
        if (!open(r, c.uid)) {
            return VoipC2S.AckVideoRsp.newBuilder().setCode(NO_ROOM).setMsg("no room").build();
        }
        server.push(req.getPeer(), P + "ackVideoPush", VoipC2S.AckVideoPush.newBuilder().setRoomId(req.getRoomId())
                .setUid(c.uid).setPeer(req.getPeer()).setAction(req.getAction()).build());
        return VoipC2S.AckVideoRsp.newBuilder().setCode(0).build();
    }

    private MessageLite mute(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        VoipC2S.MuteReq req = VoipC2S.MuteReq.parseFrom(c.data);
        Room r = room(req.getRoom());
        if (!open(r, c.uid)) {
            return VoipC2S.MuteRsp.newBuilder().setCode(NO_ROOM).setMsg("no room").build();
        }
        toOthers(r, c.uid, "mutePush", VoipC2S.MutePush.newBuilder().setUid(c.uid).setAudio(req.getAudio())
                .setVideo(req.getVideo()).build());
        return VoipC2S.MuteRsp.newBuilder().setCode(0).build();
    }

    private MessageLite heartBeat(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        Room r = room(VoipC2S.HeartBeatReq.parseFrom(c.data).getRoom());
        if (!open(r, c.uid)) {
            return VoipC2S.HeartBeatRsp.newBuilder().setCode(NO_ROOM).setMsg("no room").build();
        }
        return VoipC2S.HeartBeatRsp.newBuilder().setCode(0).build();
    }

    private MessageLite connected(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        Room r = room(VoipC2S.ConnectedReq.parseFrom(c.data).getRoomId());
        if (!open(r, c.uid)) {
            return VoipC2S.ConnectedRsp.newBuilder().setCode(NO_ROOM).setMsg("no room").build();
        }
        return VoipC2S.ConnectedRsp.newBuilder().setCode(0).build();
    }

    private MessageLite hangUp(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        VoipC2S.HangUpReq req = VoipC2S.HangUpReq.parseFrom(c.data);
        Room r = room(req.getRoom());
        if (!open(r, c.uid)) {
            return VoipC2S.HangUpRsp.newBuilder().setCode(0).build();
        }
        toOthers(r, c.uid, "hangUpPush", VoipC2S.HangUpPush.newBuilder().setRoom(req.getRoom()).setUid(c.uid)
                .setCause(req.getCause()).build());
        leave(r, c.uid, HANGUP);
        return VoipC2S.HangUpRsp.newBuilder().setCode(0).build();
    }

    // ---- call history: records ordered by (roomSN, seq) ----

    private List<VoipC2S.CallInfo> callsOf(long uid) {
        List<VoipC2S.CallInfo> l = calls.get(uid);
        return l == null ? new ArrayList<>() : l;
    }

    private static int cmp(VoipC2S.CallInfo a, long base, int seq) {
        return a.getRoomSN() != base ? Long.compare(a.getRoomSN(), base) : Integer.compare(a.getSeq(), seq);
    }

    /** Newer than (base, seq), oldest first; base 0: the newest limit records. */
    private MessageLite getCallList(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        VoipC2S.GetCallListReq req = VoipC2S.GetCallListReq.parseFrom(c.data);
        List<VoipC2S.CallInfo> all = callsOf(c.uid);
        int limit = req.getLimit() > 0 ? req.getLimit() : 50;
        List<VoipC2S.CallInfo> newer = new ArrayList<>();
        for (VoipC2S.CallInfo ci : all) {
            if (req.getBase() == 0 || cmp(ci, req.getBase(), req.getSeq()) > 0) {
                newer.add(ci);
            }
        }
        List<VoipC2S.CallInfo> page = req.getBase() == 0
                ? newer.subList(Math.max(0, newer.size() - limit), newer.size())
                : newer.subList(0, Math.min(limit, newer.size()));
        return VoipC2S.GetCallListRsp.newBuilder().setCode(0).addAllCall(page).setMore(page.size() < newer.size()).build();
    }

    /** Older than (base, seq), newest first. */
    private MessageLite syncCallList(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        VoipC2S.SyncCallListReq req = VoipC2S.SyncCallListReq.parseFrom(c.data);
        List<VoipC2S.CallInfo> all = callsOf(c.uid);
        int limit = req.getLimit() > 0 ? req.getLimit() : 50;
        VoipC2S.SyncCallListRsp.Builder rsp = VoipC2S.SyncCallListRsp.newBuilder().setCode(0);
        int older = 0;
        for (int i = all.size() - 1; i >= 0; i--) {
            VoipC2S.CallInfo ci = all.get(i);
            if (req.getBase() == 0 || cmp(ci, req.getBase(), req.getSeq()) < 0) {
                older++;
                if (rsp.getCallCount() < limit) {
                    rsp.addCall(ci);
                }
            }
        }
        return rsp.setMore(older > rsp.getCallCount()).build();
    }

    private MessageLite getCallInfo(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        VoipC2S.GetCallInfoReq req = VoipC2S.GetCallInfoReq.parseFrom(c.data);
        for (VoipC2S.CallInfo ci : callsOf(c.uid)) {
            if (ci.getRoomSN() == req.getRoom() && (req.getSeq() == 0 || ci.getSeq() == req.getSeq())) {
                return VoipC2S.GetCallInfoRsp.newBuilder().setCode(0).setTime(server.now()).setCall(ci).build();
            }
        }
        return VoipC2S.GetCallInfoRsp.newBuilder().setCode(NO_ROOM).setMsg("no call").build();
    }

    private MessageLite getWatermark(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        VoipC2S.GetWatermarkReq.parseFrom(c.data);
        Map<String, VoipC2S.Watermark> m = watermarks.get(c.uid);
        VoipC2S.GetWatermarkRsp.Builder rsp = VoipC2S.GetWatermarkRsp.newBuilder().setCode(0);
        if (m != null) {
            rsp.addAllThread(m.values());
        }
        return rsp.build();
    }

    private MessageLite read(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        VoipC2S.ReadReq req = VoipC2S.ReadReq.parseFrom(c.data);
        Map<String, VoipC2S.Watermark> m = watermarks.get(c.uid);
        if (m == null) {
            m = new LinkedHashMap<>();
            watermarks.put(c.uid, m);
        }
        m.put(req.getHash(), VoipC2S.Watermark.newBuilder().setHash(req.getHash()).setReadRoom(req.getRoom())
                .setReadSeq(req.getSeq()).setTimestamp(server.now()).build());
        return VoipC2S.ReadRsp.newBuilder().setCode(0).build();
    }

    private MessageLite delCallRecord(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        VoipC2S.DelCallRecordReq req = VoipC2S.DelCallRecordReq.parseFrom(c.data);
        List<VoipC2S.CallInfo> all = callsOf(c.uid);
        for (VoipC2S.RecordId id : req.getRecordList()) {
            for (int i = all.size() - 1; i >= 0; i--) {
                if (all.get(i).getRoomSN() == id.getRoom() && all.get(i).getSeq() == id.getSeq()) {
                    all.remove(i);
                }
            }
        }
        return VoipC2S.GetCallListRsp.newBuilder().setCode(0).build();
    }
}
