// Part of the in-process server replacement (see MiLinkServer): the discover feed
// (msgflow.signal.*): posts added by users (of a group), listed newest first in pages, read and
// like counts, shares.
package com.mi.milink.sdk.server;

import com.cyvabex.im.proto.GroupC2S;
import com.cyvabex.im.proto.MsgFlowC2S;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MsgFlowArea implements MiLinkServer.Area {
    public static final int NO_MSG = 1;
    public static final int PAGE = 20;
    public static final String SHARE_URL = "https://share.example/discover/";
    private static final String P = "msgflow.signal.";

    private final List<MsgFlowC2S.MsgFlow.Builder> flows = new ArrayList<>();
    private final Map<Long, Set<Long>> likes = new HashMap<>();
    private final Map<Long, Set<Long>> reads = new HashMap<>();
    private MiLinkServer server;

    @Override
    public void register(MiLinkServer s) {
        server = s;
        s.on(P + "getMsgList", this::list);
        s.on(P + "readBatchMsg", this::read);
        s.on(P + "likeMsg", this::like);
        s.on(P + "addMsg", this::add);
        s.on(P + "shareMsg", this::share);
    }

    private MsgFlowC2S.MsgFlow.Builder find(long msgId) {
        for (MsgFlowC2S.MsgFlow.Builder f : flows) {
            if (f.getMsgId() == msgId) {
                return f;
            }
        }
        return null;
    }

    private static Set<Long> setOf(Map<Long, Set<Long>> m, long id) {
        Set<Long> s = m.get(id);
        if (s == null) {
            s = new HashSet<>();
            m.put(id, s);
        }
        return s;
    }

    /** Newest first; msgId != 0 starts after that post, else index is the page number. */
    private MessageLite list(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MsgFlowC2S.MsgFlowListReq req = MsgFlowC2S.MsgFlowListReq.parseFrom(c.data);
        List<MsgFlowC2S.MsgFlow.Builder> all = new ArrayList<>(flows);
        java.util.Collections.reverse(all);
        int start = req.getIndex() * PAGE;
        if (req.getMsgId() != 0) {
            start = 0;
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).getMsgId() == req.getMsgId()) {
                    start = i + 1;
                }
            }
        }
        MsgFlowC2S.MsgFlowListRsp.Builder rsp = MsgFlowC2S.MsgFlowListRsp.newBuilder().setCode(0).setShareUrl(SHARE_URL);
        for (int i = start; i < all.size() && i < start + PAGE; i++) {
            MsgFlowC2S.MsgFlow.Builder f = all.get(i);
            rsp.addMsgFlows(f.clone().setLikeNum(setOf(likes, f.getMsgId()).size())
                    .setReadNum(setOf(reads, f.getMsgId()).size()).setBLike(setOf(likes, f.getMsgId()).contains(c.uid)));
        }
        return rsp.setMore(start + PAGE < all.size()).build();
    }

    private MessageLite read(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        for (long id : MsgFlowC2S.MsgFlowReadBatchReq.parseFrom(c.data).getMsgIdList()) {
            if (find(id) != null) {
                setOf(reads, id).add(c.uid);
            }
        }
        return MsgFlowC2S.MsgFlowReadBatchRsp.newBuilder().setCode(0).build();
    }

    private MessageLite like(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MsgFlowC2S.MsgFlowLikeReq req = MsgFlowC2S.MsgFlowLikeReq.parseFrom(c.data);
        if (find(req.getMsgId()) == null) {
            return c.fail(NO_MSG, MsgFlowC2S.MsgFlowReadBatchRsp.newBuilder().setCode(NO_MSG).build());
        }
        if (req.getBLike()) {
            setOf(likes, req.getMsgId()).add(c.uid);
        } else {
            setOf(likes, req.getMsgId()).remove(c.uid);
        }
        return MsgFlowC2S.MsgFlowReadBatchRsp.newBuilder().setCode(0).build();
    }

    private MessageLite add(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MsgFlowC2S.MsgFlowAddReq req = MsgFlowC2S.MsgFlowAddReq.parseFrom(c.data);
        UserArea.User u = server.area(UserArea.class).ensure(c.uid);
        long id = server.nextId();
        MsgFlowC2S.MsgFlow.Builder f = MsgFlowC2S.MsgFlow.newBuilder().setMsgId(id).setMsgType(req.getMsgType())
                .setUserId(c.uid).setUserName(u.displayName()).setUserIcon(u.avatar).setUserBio(u.bio)
                .setMsgTitle(req.getMsgTitle()).setShareKey(String.valueOf(id)).setMsgInfo(req.getMsgInfo());
        if (req.getGroupId() != 0) {
            for (GroupC2S.GroupBaseInfo g : server.area(GroupArea.class).groupsWhere(0, false)) {
                if (g.getGroupId() == req.getGroupId()) {
                    f.setGroupId(g.getGroupId()).setGroupName(g.getGroupName()).setGroupIcon(g.getGroupIcon())
                            .setGroupMems(g.getMemberCount());
                }
            }
        }
        flows.add(f);
        return MsgFlowC2S.MsgFlowAddRsp.newBuilder().setCode(0).build();
    }

    private MessageLite share(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MsgFlowC2S.MsgFlowShareReq req = MsgFlowC2S.MsgFlowShareReq.parseFrom(c.data);
        int code = find(req.getMsgId()) == null ? NO_MSG : 0;
        return MsgFlowC2S.MsgFlowAddRsp.newBuilder().setCode(code).build();
    }
}
