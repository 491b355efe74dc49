// Part of the in-process server replacement (see MiLinkServer): the anonymous "meet" side:
// anonymous.user.* (profile, blacklist, reports, edit limits), anonymous.bottle.* (bottles, likes,
// listens) and anonymous.chat.* (a ChatArea of its own with the "anonymous" prefix, plus
// msgLimit). throwBottle() puts a bottle in for another user; the server ships no recording
// prompts (addReminder puts them in).
package com.mi.milink.sdk.server;

import com.cyvabex.im.proto.AnonymousBottle;
import com.cyvabex.im.proto.AnonymousUser;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoMessageCommon;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MeetArea implements MiLinkServer.Area {
    public static final int NOT_FOUND = 1;

    static final class Like {
        final long from;
        final long bottleId;
        final long timestamp;

        Like(long from, long bottleId, long timestamp) {
            this.from = from;
            this.bottleId = bottleId;
            this.timestamp = timestamp;
        }
    }

    private final Map<Long, AnonymousUser.AnonymousInfo.Builder> infos = new HashMap<>();
    private final Set<String> blacklist = new HashSet<>();
    private final Set<String> genderSet = new HashSet<>();
    private final Map<Long, AnonymousBottle.Bottle.Builder> bottles = new HashMap<>();
    private final Map<Long, Set<Long>> likedBy = new HashMap<>();
    private final Map<Long, Set<Long>> listenedBy = new HashMap<>();
    private final List<Like> likes = new ArrayList<>();
    private final Map<Long, Long> likesSeen = new HashMap<>();
    private final List<AnonymousBottle.Reminder> reminders = new ArrayList<>();
    private final ChatArea chat = new ChatArea("anonymous");
    private MiLinkServer server;

    @Override
    public void register(MiLinkServer s) {
        server = s;
        chat.register(s);
        s.on("anonymous.chat.msgLimit", this::msgLimit);
        s.on("anonymous.user.setinfo", this::setInfo);
        s.on("anonymous.user.getinfo", this::getInfo);
        s.on("anonymous.user.blacklistuser", this::blacklist);
        s.on("anonymous.user.reportuser", this::report);
        s.on("anonymous.user.getattrlimit", this::attrLimit);
        s.on("anonymous.bottle.list", this::list);
        s.on("anonymous.bottle.userList", this::userList);
        s.on("anonymous.bottle.userHome", this::userHome);
        s.on("anonymous.bottle.likeMsg", this::likeMsg);
        s.on("anonymous.bottle.like", this::like);
        s.on("anonymous.bottle.listen", this::listen);
        s.on("anonymous.bottle.del", this::del);
        s.on("anonymous.bottle.report", this::reportBottle);
        s.on("anonymous.bottle.publish", this::publish);
        s.on("anonymous.bottle.reminder", this::reminder);
    }

    public ChatArea chat() {
        return chat;
    }

    private AnonymousUser.AnonymousInfo.Builder info(long uid) {
        AnonymousUser.AnonymousInfo.Builder b = infos.get(uid);
        if (b == null) {
            b = AnonymousUser.AnonymousInfo.newBuilder().setUid(uid);
            infos.put(uid, b);
        }
        return b;
    }

    /** A bottle of uid (text when url is empty), as the meet screens list it; returns its id. */
    public long throwBottle(long uid, AnonymousBottle.Bottle bottle) {
        synchronized (server) {
            AnonymousUser.AnonymousInfo.Builder i = info(uid);
            long id = server.nextId();
            bottles.put(id, bottle.toBuilder().setUid(uid).setBottleId(id).setAvatar(i.getAvatar())
                    .setUsername(i.getUsername()).setGender(i.getGender()).setBirthday(i.getBirthday())
                    .setTimestamp(server.now()));
            return id;
        }
    }

    private AnonymousBottle.Bottle view(AnonymousBottle.Bottle.Builder b, long viewer) {
        Set<Long> l = likedBy.get(b.getBottleId());
        return b.clone().setLikeCnt(l == null ? 0 : l.size()).setLiked(l != null && l.contains(viewer) ? 1 : 0).build();
    }

    private MessageLite msgLimit(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoChatMessage.GetNewAnonymousMsgLimitReq.parseFrom(c.data);
        return MiliaoChatMessage.GetNewAnonymousMsgLimitRsp.newBuilder().setRet(0).setLimit(0).build();
    }

    /** Gender and birthday can be set once. */
    private MessageLite setInfo(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        AnonymousUser.AnonymousInfo in = AnonymousUser.SetAnonymousInfoReq.parseFrom(c.data).getInfo();
        AnonymousUser.AnonymousInfo.Builder b = info(c.uid);
        if (in.hasAvatar()) {
            b.setAvatar(in.getAvatar());
        }
        if (in.hasUsername()) {
            b.setUsername(in.getUsername());
        }
        if (in.hasBio()) {
            b.setBio(in.getBio());
        }
        if (in.hasGender() && genderSet.add(c.uid + "g")) {
            b.setGender(in.getGender());
        }
        if (in.hasBirthday() && genderSet.add(c.uid + "b")) {
            b.setBirthday(in.getBirthday());
        }
        return AnonymousUser.SetAnonymousInfoRsp.newBuilder().setRetCode(0).build();
    }

    private MessageLite getInfo(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        long uid = AnonymousUser.GetAnonymousInfoReq.parseFrom(c.data).getUid();
        AnonymousUser.AnonymousInfo.Builder i = infos.get(uid == 0 ? c.uid : uid);
        if (i == null) { // no profile made yet
            return AnonymousUser.GetAnonymousInfoRsp.newBuilder().setRetCode(NOT_FOUND).build();
        }
        return AnonymousUser.GetAnonymousInfoRsp.newBuilder().setRetCode(0).setInfo(i)
                .setBlacklisted(blacklist.contains(c.uid + ">" + uid) ? 1 : 0).build();
    }

    /** Whether owner blacklisted (or reported) other. */
    public boolean isBlacklisted(long owner, long other) {
        return blacklist.contains(owner + ">" + other);
    }

    private MessageLite blacklist(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        blacklist.add(c.uid + ">" + AnonymousUser.BlacklistAnonymousUserReq.parseFrom(c.data).getToUid());
        return AnonymousUser.BlacklistAnonymousUserRsp.newBuilder().setRetCode(0).build();
    }

    private MessageLite report(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        blacklist.add(c.uid + ">" + AnonymousUser.ReportAnonymousUserReq.parseFrom(c.data).getToUid());
        return AnonymousUser.ReportAnonymousUserRsp.newBuilder().setRetCode(0).build();
    }

    /** 0: may still be set, 1: already set. */
    private MessageLite attrLimit(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        AnonymousUser.GetAnonymousAttrLimitReq.parseFrom(c.data);
        return AnonymousUser.GetAnonymousAttrLimitRsp.newBuilder().setRetCode(0)
                .setGenderStatus(genderSet.contains(c.uid + "g") ? 1 : 0)
                .setBirthdayStatus(genderSet.contains(c.uid + "b") ? 1 : 0).build();
    }

    /** Others' bottles, newest first, optionally of one gender; blacklisted owners left out. */
    private MessageLite list(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        AnonymousBottle.GetBottleListReq req = AnonymousBottle.GetBottleListReq.parseFrom(c.data);
        List<AnonymousBottle.Bottle.Builder> all = new ArrayList<>(bottles.values());
        all.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
        int limit = req.getLimit() > 0 ? req.getLimit() : 20;
        int skipped = 0;
        AnonymousBottle.GetBottleListRsp.Builder rsp = AnonymousBottle.GetBottleListRsp.newBuilder().setRet(0);
        for (AnonymousBottle.Bottle.Builder b : all) {
            if (b.getUid() == c.uid || blacklist.contains(c.uid + ">" + b.getUid())
                    || (req.getGender() != 0 && b.getGender() != req.getGender())) {
                continue;
            }
            if (skipped++ < req.getOffset()) {
                continue;
            }
            if (rsp.getBottleCount() < limit) {
                rsp.addBottle(view(b, c.uid));
            }
        }
        return rsp.build();
    }

    /** peer's bottles older than clientTs (0: from the newest). */
    private MessageLite userList(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        AnonymousBottle.GetUserBottleListReq req = AnonymousBottle.GetUserBottleListReq.parseFrom(c.data);
        long peer = req.getPeer() != 0 ? req.getPeer() : c.uid;
        List<AnonymousBottle.Bottle.Builder> all = new ArrayList<>(bottles.values());
        all.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
        int limit = req.getLimit() > 0 ? req.getLimit() : 20;
        AnonymousBottle.GetUserBottleListRsp.Builder rsp = AnonymousBottle.GetUserBottleListRsp.newBuilder().setRet(0);
        for (AnonymousBottle.Bottle.Builder b : all) {
            if (b.getUid() == peer && (req.getClientTs() == 0 || b.getTimestamp() < req.getClientTs())
                    && rsp.getBottleCount() < limit) {
                rsp.addBottle(view(b, c.uid));
            }
        }
        return rsp.build();
    }

    private MessageLite userHome(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        AnonymousBottle.GetUserHomeReq req = AnonymousBottle.GetUserHomeReq.parseFrom(c.data);
        long peer = req.getPeer() != 0 ? req.getPeer() : c.uid;
        int likeTotal = 0;
        int listenTotal = 0;
        for (AnonymousBottle.Bottle.Builder b : bottles.values()) {
            if (b.getUid() == peer) {
                Set<Long> l = likedBy.get(b.getBottleId());
                Set<Long> h = listenedBy.get(b.getBottleId());
                likeTotal += l == null ? 0 : l.size();
                listenTotal += h == null ? 0 : h.size();
            }
        }
        return AnonymousBottle.GetUserHomeRsp.newBuilder().setRet(0).setUnreadCnt(peer == c.uid ? unreadLikes(c.uid) : 0)
                .setLikeTotal(likeTotal).setListenTotal(listenTotal).build();
    }

    private int unreadLikes(long uid) {
        Long seen = likesSeen.get(uid);
        int n = 0;
        for (Like l : likes) {
            AnonymousBottle.Bottle.Builder b = bottles.get(l.bottleId);
            if (b != null && b.getUid() == uid && (seen == null || l.timestamp > seen)) {
                n++;
            }
        }
        return n;
    }

    /** Likes on uid's bottles older than timestamp (0: from the newest), newest first, 20 a page; reading marks them seen. */
    private MessageLite likeMsg(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        AnonymousBottle.GetLikeMsgReq req = AnonymousBottle.GetLikeMsgReq.parseFrom(c.data);
        AnonymousBottle.GetLikeMsgRsp.Builder rsp = AnonymousBottle.GetLikeMsgRsp.newBuilder().setRet(0);
        Set<Long> added = new HashSet<>();
        for (int i = likes.size() - 1; i >= 0; i--) {
            Like l = likes.get(i);
            AnonymousBottle.Bottle.Builder b = bottles.get(l.bottleId);
            if (b == null || b.getUid() != c.uid || (req.getTimestamp() != 0 && l.timestamp >= req.getTimestamp())) {
                continue;
            }
            if (rsp.getLikeMsgCount() >= 20) {
                break;
            }
            AnonymousUser.AnonymousInfo.Builder who = info(l.from);
            rsp.addLikeMsg(AnonymousBottle.LikeMsg.newBuilder().setUid(l.from).setAvatar(who.getAvatar())
                    .setUsername(who.getUsername()).setGender(who.getGender()).setBottleId(l.bottleId)
                    .setLiked(1).setTimestamp(l.timestamp));
            if (added.add(l.bottleId)) {
                rsp.addBottle(view(b, c.uid));
            }
        }
        likesSeen.put(c.uid, server.now());
        return rsp.build();
    }

    /** oprType 1 likes, anything else takes the like back; the owner hears of a like (notify 10). */
    private MessageLite like(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        AnonymousBottle.GiveLikeReq req = AnonymousBottle.GiveLikeReq.parseFrom(c.data);
        AnonymousBottle.Bottle.Builder b = bottles.get(req.getBottleId());
        if (b == null) {
            return c.fail(NOT_FOUND, AnonymousBottle.GiveLikeRsp.newBuilder().setRet(NOT_FOUND).build());
        }
        Set<Long> l = likedBy.get(b.getBottleId());
        if (l == null) {
            l = new HashSet<>();
            likedBy.put(b.getBottleId(), l);
        }
        if (req.getOprType() == 1) {
            if (l.add(c.uid)) {
                likes.add(new Like(c.uid, b.getBottleId(), server.now()));
                server.push(b.getUid(), "anonymous.notify.msg", MiliaoMessageCommon.MessageNotify.newBuilder()
                        .setNotifyType(10).setNotifyExt(AnonymousBottle.GiveLikeNotify.newBuilder()
                                .setLikeUnread(unreadLikes(b.getUid())).build().toByteString()).build());
            }
        } else {
            l.remove(c.uid);
        }
        return AnonymousBottle.GiveLikeRsp.newBuilder().setRet(0).build();
    }

    private MessageLite listen(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        AnonymousBottle.ListenBottleReq req = AnonymousBottle.ListenBottleReq.parseFrom(c.data);
        if (!bottles.containsKey(req.getBottleId())) {
            return c.fail(NOT_FOUND, AnonymousBottle.ListenBottleRsp.newBuilder().setRet(NOT_FOUND).build());
        }
        Set<Long> h = listenedBy.get(req.getBottleId());
        if (h == null) {
            h = new HashSet<>();
            listenedBy.put(req.getBottleId(), h);
        }
        h.add(c.uid);
        return AnonymousBottle.ListenBottleRsp.newBuilder().setRet(0).build();
    }

    private MessageLite del(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        AnonymousBottle.DelBottleReq req = AnonymousBottle.DelBottleReq.parseFrom(c.data);
        AnonymousBottle.Bottle.Builder b = bottles.get(req.getBottleId());
        if (b == null || b.getUid() != c.uid) {
            return c.fail(NOT_FOUND, AnonymousBottle.DelBottleRsp.newBuilder().setRet(NOT_FOUND).build());
        }
        bottles.remove(req.getBottleId());
        return AnonymousBottle.DelBottleRsp.newBuilder().setRet(0).build();
    }

    private MessageLite reportBottle(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        AnonymousBottle.ReportBottleReq req = AnonymousBottle.ReportBottleReq.parseFrom(c.data);
        AnonymousBottle.Bottle.Builder b = bottles.get(req.getBottleId());
        if (b == null) {
            return c.fail(NOT_FOUND, AnonymousBottle.ReportBottleRsp.newBuilder().setRet(NOT_FOUND).build());
        }
        b.setReportCnt(b.getReportCnt() + 1);
        blacklist.add(c.uid + ">" + b.getUid());
        return AnonymousBottle.ReportBottleRsp.newBuilder().setRet(0).build();
    }

    public void addReminder(String text) {
        synchronized (server) {
            reminders.add(AnonymousBottle.Reminder.newBuilder().setReminder(text).build());
        }
    }

    private MessageLite publish(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        long id = throwBottle(c.uid, AnonymousBottle.PublishBottleReq.parseFrom(c.data).getBottle());
        return AnonymousBottle.PublishBottleRsp.newBuilder().setRet(0).setBottleId(id).build();
    }

    private MessageLite reminder(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        AnonymousBottle.GetReminderReq req = AnonymousBottle.GetReminderReq.parseFrom(c.data);
        int from = Math.min(reminders.size(), Math.max(0, req.getOffset()));
        int to = req.getLimit() > 0 ? Math.min(reminders.size(), from + req.getLimit()) : reminders.size();
        return AnonymousBottle.GetReminderRsp.newBuilder().setRet(0).addAllReminder(reminders.subList(from, to)).build();
    }
}
