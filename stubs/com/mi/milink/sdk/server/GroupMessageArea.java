// Part of the in-process server replacement (see MiLinkServer): group chat messages
// (miliao.group.*): send (seq per group, pushed to every member and visitor as
// miliao.group.pushMsg), sync/pullNew/pullOld/visitorPullOld, delete/clear/recall, and the
// system messages (msgType 99) that GroupArea posts for creates, joins, exits, ...
package com.mi.milink.sdk.server;

import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoGroupMessage;
import com.cyvabex.im.proto.MiliaoMessageCommon;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupMessageArea implements MiLinkServer.Area {
    public static final String PUSH = "miliao.group.pushMsg";
    public static final int NOT_MEMBER = 30001;
    public static final int MUTED = 30002;

    static final class Stored {
        MiliaoGroupMessage.GroupMessage msg;
        final Set<Long> deletedBy = new HashSet<>();
        boolean recalled;
    }

    private final Map<Long, List<Stored>> groups = new HashMap<>();
    private MiLinkServer server;
    private GroupArea groupArea;

    @Override
    public void register(MiLinkServer s) {
        server = s;
        groupArea = s.area(GroupArea.class);
        s.on("miliao.group.sendMsg", this::send);
        s.on("miliao.group.syncMsg", this::sync);
        s.on("miliao.group.pullNew", this::pullNew);
        s.on("miliao.group.pullOld", this::pullOld);
        s.on("miliao.group.visitorPullOld", this::pullOld);
        s.on("miliao.group.delMsg", this::delete);
        s.on("miliao.group.clearMsg", this::clear);
        s.on("miliao.group.deleteGroupThread", this::deleteThread);
        s.on("miliao.group.recallMsg", this::recall);
    }

    private List<Stored> of(long groupId) {
        List<Stored> l = groups.get(groupId);
        if (l == null) {
            l = new ArrayList<>();
            groups.put(groupId, l);
        }
        return l;
    }

    private static MiliaoGroupMessage.GroupMessage view(Stored s, long uid) {
        int status = s.recalled ? 10 : s.deletedBy.contains(uid) ? 3 : 0;
        return s.msg.toBuilder().setMsgStatus(status).build();
    }

    /** Stores a message of the group and pushes it to all its members and visitors. */
    public MiliaoGroupMessage.GroupMessage post(MiliaoGroupMessage.GroupMessage.Builder b) {
        List<Stored> all = of(b.getGroupId());
        UserArea.User from = server.area(UserArea.class).get(b.getFrom());
        Stored s = new Stored();
        s.msg = b.setMsgSeq(all.isEmpty() ? 1 : all.get(all.size() - 1).msg.getMsgSeq() + 1)
                .setTimestamp(server.now())
                .setGroupName(groupArea.name(b.getGroupId()))
                .setPushNickname(from == null ? "" : from.displayName())
                .setPushAvatar(from == null ? "" : from.avatar)
                .build();
        all.add(s);
        for (long to : groupArea.audience(b.getGroupId())) {
            if (to != b.getFrom() || b.getMsgType() == 99) {
                server.push(to, PUSH, MiliaoGroupMessage.GroupMessagePush.newBuilder().addGroupMsg(s.msg).setTo(to).build());
            }
        }
        return s.msg;
    }

    /** A system message (msgType 99) of the given SysMessageExt type. */
    public void sys(long groupId, long handler, int type, MessageLite ext) {
        post(MiliaoGroupMessage.GroupMessage.newBuilder().setGroupId(groupId).setFrom(handler).setMsgType(99)
                .setMsgExt(MiliaoGroupMessage.SysMessageExt.newBuilder().setType(type)
                        .setMsgExt(ext.toByteString()).build().toByteString()));
    }

    private MessageLite send(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoGroupMessage.SendGroupMessageRequest req = MiliaoGroupMessage.SendGroupMessageRequest.parseFrom(c.data);
        long gid = req.getGroupId();
        if (!groupArea.isMember(gid, c.uid)) {
            return c.fail(NOT_MEMBER, MiliaoChatMessage.SendChatMessageResponse.newBuilder().setRet(NOT_MEMBER).build());
        }
        if (groupArea.isMuted(gid, c.uid)) {
            return c.fail(MUTED, MiliaoChatMessage.SendChatMessageResponse.newBuilder().setRet(MUTED).build());
        }
        if (req.getCid() != 0) {
            for (Stored s : of(gid)) {
                if (s.msg.getFrom() == c.uid && s.msg.getCid() == req.getCid()) {
                    return MiliaoChatMessage.SendChatMessageResponse.newBuilder().setRet(0)
                            .setSeq(s.msg.getMsgSeq()).setTimestamp(s.msg.getTimestamp()).build();
                }
            }
        }
        MiliaoGroupMessage.GroupMessage m = post(MiliaoGroupMessage.GroupMessage.newBuilder()
                .setFrom(c.uid).setGroupId(gid).setCid(req.getCid()).setMsgType(req.getMsgType())
                .setStyle(req.getStyle()).setEncryptType(req.getEncryptType()).setQuote(req.getQuote())
                .setForward(req.getForward()).setMsgBody(req.getMsgBody()).setMsgExt(req.getMsgExt()));
        return MiliaoChatMessage.SendChatMessageResponse.newBuilder().setRet(0)
                .setSeq(m.getMsgSeq()).setTimestamp(m.getTimestamp()).build();
    }

    private MessageLite sync(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoGroupMessage.SyncGroupMessageRequest req = MiliaoGroupMessage.SyncGroupMessageRequest.parseFrom(c.data);
        List<Stored> all = of(req.getGroupId());
        int limit = req.getLimit() > 0 ? req.getLimit() : 20;
        MiliaoGroupMessage.SyncGroupMessageResponse.Builder rsp = MiliaoGroupMessage.SyncGroupMessageResponse.newBuilder().setRet(0);
        int from = all.size();
        while (from > 0 && all.get(from - 1).msg.getMsgSeq() > req.getMaxSeq() && all.size() - from < limit) {
            from--;
        }
        for (Stored s : all.subList(from, all.size())) {
            if (s.recalled) {
                rsp.addRecallMessage(view(s, c.uid));
            } else {
                rsp.addGroupMessage(view(s, c.uid));
            }
        }
        return rsp.build();
    }

    /** Messages after startSeq (the app asks with its seq - 1), oldest first. */
    private MessageLite pullNew(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoGroupMessage.PullNewGroupMessageRequest req = MiliaoGroupMessage.PullNewGroupMessageRequest.parseFrom(c.data);
        int limit = req.getLimit() > 0 ? req.getLimit() : 20;
        MiliaoGroupMessage.PullNewGroupMessageResponse.Builder rsp = MiliaoGroupMessage.PullNewGroupMessageResponse.newBuilder().setRet(0);
        for (Stored s : of(req.getGroupId())) {
            if (s.msg.getMsgSeq() > req.getStartSeq() && rsp.getGroupMessageCount() < limit) {
                rsp.addGroupMessage(view(s, c.uid));
            }
        }
        return rsp.build();
    }

    /** The newest limit messages up to startSeq (0: the newest), oldest first. */
    private MessageLite pullOld(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoGroupMessage.PullOldGroupMessageRequest req = MiliaoGroupMessage.PullOldGroupMessageRequest.parseFrom(c.data);
        int limit = req.getLimit() > 0 ? req.getLimit() : 20;
        List<MiliaoGroupMessage.GroupMessage> page = new ArrayList<>();
        List<Stored> all = of(req.getGroupId());
        for (int i = all.size() - 1; i >= 0 && page.size() < limit; i--) {
            Stored s = all.get(i);
            if (req.getStartSeq() <= 0 || s.msg.getMsgSeq() <= req.getStartSeq()) {
                page.add(0, view(s, c.uid));
            }
        }
        return MiliaoGroupMessage.PullOldGroupMessageResponse.newBuilder().setRet(0).addAllGroupMessage(page).build();
    }

    private MessageLite delete(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoGroupMessage.DelGroupMessageRequest req = MiliaoGroupMessage.DelGroupMessageRequest.parseFrom(c.data);
        for (Stored s : of(req.getGroupId())) {
            if (req.getSeqsList().contains(s.msg.getMsgSeq())) {
                s.deletedBy.add(c.uid);
            }
        }
        return null;
    }

    private void clearFor(long groupId, long uid) {
        for (Stored s : of(groupId)) {
            s.deletedBy.add(uid);
        }
    }

    private MessageLite clear(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        clearFor(MiliaoGroupMessage.ClearGroupMessageRequest.parseFrom(c.data).getGroupId(), c.uid);
        return null;
    }

    private MessageLite deleteThread(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        clearFor(MiliaoGroupMessage.DeleteGroupThreadRequest.parseFrom(c.data).getGroupId(), c.uid);
        return MiliaoGroupMessage.DeleteGroupThreadResponse.newBuilder().setRet(0).build();
    }

    /** The sender, or an owner/admin, recalls; every member hears of it through notify type 7. */
    private MessageLite recall(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoGroupMessage.RecallGroupMessageRequest req = MiliaoGroupMessage.RecallGroupMessageRequest.parseFrom(c.data);
        long gid = req.getGroupId();
        boolean manager = groupArea.role(gid, c.uid) >= GroupArea.ADMIN;
        List<Long> done = new ArrayList<>();
        for (Stored s : of(gid)) {
            if (req.getSeqArrList().contains(s.msg.getMsgSeq()) && (s.msg.getFrom() == c.uid || manager)) {
                s.recalled = true;
                done.add(s.msg.getMsgSeq());
            }
        }
        if (done.isEmpty()) {
            c.busiCode = NOT_MEMBER;
            return null;
        }
        MiliaoMessageCommon.MessageNotify notify = MiliaoMessageCommon.MessageNotify.newBuilder().setNotifyType(7)
                .setNotifyExt(MiliaoMessageCommon.RecallGroupMessageNotify.newBuilder().setFrom(c.uid)
                        .setGroupId(gid).addAllSeqArr(done).build().toByteString()).build();
        for (long to : groupArea.audience(gid)) {
            if (to != c.uid) {
                server.push(to, "miliao.notify.msg", notify);
            }
        }
        return null;
    }
}
