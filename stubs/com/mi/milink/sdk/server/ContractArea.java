// Part of the in-process server replacement (see MiLinkServer): anchor contracts of live groups
// (miliao.contract.*). The app has no command that offers a contract, so the server holds those
// put in with offer(); groupList lists the caller's live groups with their contract counts.
package com.mi.milink.sdk.server;

import com.cyvabex.im.proto.GroupC2S;
import com.cyvabex.im.proto.MiliaoContractC2S;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.List;

public class ContractArea implements MiLinkServer.Area {
    public static final int NO_CONTRACT = 1;
    private static final String P = "miliao.contract.";

    private final List<MiliaoContractC2S.Contract.Builder> contracts = new ArrayList<>();
    private MiLinkServer server;

    @Override
    public void register(MiLinkServer s) {
        server = s;
        s.on(P + "groupList", this::groupList);
        s.on(P + "multiget", this::multiget);
        s.on(P + "getUrl", this::getUrl);
        s.on(P + "deal", this::deal);
    }

    /** A contract of group gid from its owner to an anchor; returns its id. */
    public long offer(long gid, long from, long to, double anchorRate, double ownerRate, long endTime) {
        synchronized (server) {
            long id = server.nextId();
            long now = server.now();
            contracts.add(MiliaoContractC2S.Contract.newBuilder().setContractId(id).setGroupId(gid).setFrom(from)
                    .setTo(to).setAnchorRate(anchorRate).setOwnerRate(ownerRate).setStartTime(now).setEndTime(endTime)
                    .setInviteTime(now).setLastModifyTime(now).setStep(1).setStatus(0));
            return id;
        }
    }

    private int countOf(long gid) {
        int n = 0;
        for (MiliaoContractC2S.Contract.Builder ct : contracts) {
            if (ct.getGroupId() == gid) {
                n++;
            }
        }
        return n;
    }

    private MessageLite groupList(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoContractC2S.GetContractGroupListReq.parseFrom(c.data);
        MiliaoContractC2S.GetContractGroupListRsp.Builder rsp = MiliaoContractC2S.GetContractGroupListRsp.newBuilder().setRetCode(0);
        for (GroupC2S.GroupBaseInfo g : server.area(GroupArea.class).groupsWhere(c.uid, true)) {
            rsp.addGroupInfo(g).addCount(countOf(g.getGroupId()));
        }
        return rsp.build();
    }

    /** The contracts of a group (groupId 0: all of the caller's), either side being the caller. */
    private MessageLite multiget(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoContractC2S.GetContractListReq req = MiliaoContractC2S.GetContractListReq.parseFrom(c.data);
        UserArea users = server.area(UserArea.class);
        MiliaoContractC2S.GetContractListRsp.Builder rsp = MiliaoContractC2S.GetContractListRsp.newBuilder()
                .setRetCode(0).setTimestamp(server.now());
        List<Long> gids = new ArrayList<>();
        for (MiliaoContractC2S.Contract.Builder ct : contracts) {
            if ((req.getGroupId() == 0 || ct.getGroupId() == req.getGroupId()) && (ct.getFrom() == c.uid || ct.getTo() == c.uid)) {
                rsp.addContract(ct.clone().setToInfo(users.info(users.ensure(ct.getFrom() == c.uid ? ct.getTo() : ct.getFrom()))));
                if (!gids.contains(ct.getGroupId())) {
                    gids.add(ct.getGroupId());
                }
            }
        }
        for (GroupC2S.GroupBaseInfo g : server.area(GroupArea.class).groupsWhere(0, false)) {
            if (gids.contains(g.getGroupId())) {
                rsp.addGroupInfo(g);
            }
        }
        return rsp.build();
    }

    /** The server has no contract page. */
    private MessageLite getUrl(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoContractC2S.GetContractUrlReq.parseFrom(c.data);
        return MiliaoContractC2S.GetContractUrlRsp.newBuilder().setRetCode(NO_CONTRACT).build();
    }

    /** dealType becomes the contract's status (accepted, refused, cancelled: as the app numbers them). */
    private MessageLite deal(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoContractC2S.DealContractReq req = MiliaoContractC2S.DealContractReq.parseFrom(c.data);
        for (MiliaoContractC2S.Contract.Builder ct : contracts) {
            if (ct.getContractId() == req.getContractId() && (ct.getFrom() == c.uid || ct.getTo() == c.uid)) {
                long now = server.now();
                ct.setStatus(req.getDealType()).setStep(ct.getStep() + 1).setReplyTime(now).setLastModifyTime(now);
                return MiliaoContractC2S.DealContractRsp.newBuilder().setRetCode(0).build();
            }
        }
        return c.fail(NO_CONTRACT, MiliaoContractC2S.DealContractRsp.newBuilder().setRetCode(NO_CONTRACT).build());
    }
}
