// Part of the in-process server replacement (see MiLinkServer): group management
// (mixchat.groupmanage.*): create, info, members (roles 4 owner, 3 admin, 2 member, -1 gone),
// join (invite, self, QR code, group code/link), leave/remove, admins, owner transfer, mute,
// settings, live-group flags and anchors. Changes are told to members as system messages
// through GroupMessageArea. The categories a live group can take (getGroupTypeList) are
// data/group_types.json (per category: its number and the name shown for it).
package com.mi.milink.sdk.server;

import com.cyvabex.im.proto.GroupC2S;
import com.cyvabex.im.proto.MiliaoGroupMessage;
import com.cyvabex.im.proto.MixchatCommon;
import com.google.gson.reflect.TypeToken;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupArea implements MiLinkServer.Area {
    public static final int OWNER = 4;
    public static final int ADMIN = 3;
    public static final int MEMBER = 2;
    public static final int GONE = -1;
    public static final int NO_GROUP = 30004;
    public static final int GROUP_FULL = 30005;
    public static final int NO_RIGHT = 30010;
    public static final int BAD_CODE = 30007;
    public static final int CODE_TAKEN = 30021;
    public static final int ADMIN_FULL = 30020;
    public static final int MEMBER_LIMIT = 500;
    public static final int ADMIN_LIMIT = 10;
    public static final String LINK = "https://invite.example/";

    static final class Member {
        final long uid;
        int role;
        long joinTime;
        long mutedUntil;
        long updateTime;

        Member(long uid) {
            this.uid = uid;
        }
    }

    static final class Group {
        final GroupC2S.GroupBaseInfo.Builder info;
        final Map<Long, Member> members = new LinkedHashMap<>();
        final Set<Long> visitors = new HashSet<>();
        final Set<Long> anchors = new HashSet<>();
        final Set<Long> silent = new HashSet<>();
        boolean live;
        String qrcode;

        Group(GroupC2S.GroupBaseInfo.Builder info) {
            this.info = info;
        }
    }

    /** An entry of data/group_types.json. */
    private static final class TypeData {
        int type;
        String typeFlag;
    }

    private final Map<Long, Group> groups = new HashMap<>();
    private final List<GroupC2S.GroupTypeInfo> types = new ArrayList<>();
    private MiLinkServer server;
    private UserArea users;

    @Override
    public void register(MiLinkServer s) {
        server = s;
        users = s.area(UserArea.class);
        List<TypeData> typeData = PayArea.read("data/group_types.json", new TypeToken<List<TypeData>>() {}.getType());
        for (TypeData d : typeData) {
            types.add(GroupC2S.GroupTypeInfo.newBuilder().setType(d.type).setTypeFlag(d.typeFlag).build());
        }
        String p = "mixchat.groupmanage.";
        s.on(p + "createGroup", this::create);
        s.on(p + "createLiveGroup", this::createLive);
        s.on(p + "getGroupInfo", this::getInfo);
        s.on(p + "getMultiGroupInfo", this::getMulti);
        s.on(p + "getGroupMemberList", this::getMembers);
        s.on(p + "updateGroupInfo", this::updateInfo);
        s.on(p + "joinGroupByInviter", this::joinByInviter);
        s.on(p + "joinLiveGroup", this::joinSelf);
        s.on(p + "joinGroupByQrcode", this::joinByQrcode);
        s.on(p + "joinGroupByGroupCode", this::joinByCode);
        s.on(p + "removeGroupMember", this::remove);
        s.on(p + "promoteOrDismissAdmin", this::admins);
        s.on(p + "transferGroup", this::transfer);
        s.on(p + "updateMemberDisabledChatStatus", this::mute);
        s.on(p + "getMemberDisabledChatStatus", this::muteStatus);
        s.on(p + "updateGroupSetting", this::setting);
        s.on(p + "createGroupQrcode", this::createQrcode);
        s.on(p + "verifyGroupQrcode", this::verifyQrcode);
        s.on(p + "getGroupUrlCode", this::getUrlCode);
        s.on(p + "updateGroupUrlCode", this::updateUrlCode);
        s.on(p + "verifyGroupCode", this::verifyCode);
        s.on(p + "accusationGroup", this::accuse);
        s.on(p + "visitorJoinGroup", this::visitorJoin);
        s.on(p + "visitorExitGroup", this::visitorExit);
        s.on(p + "setlivegroup", this::setLive);
        s.on(p + "setliveanchor", this::setAnchor);
        s.on(p + "getliveanchorlist", this::anchorList);
        s.on(p + "getliveanchorstatus", this::anchorStatus);
        s.on(p + "getGroupTypeList", this::typeList);
    }

    // ---- used by other areas ----

    public int role(long gid, long uid) {
        Group g = groups.get(gid);
        Member m = g == null ? null : g.members.get(uid);
        return m == null ? 0 : m.role;
    }

    public boolean isMember(long gid, long uid) {
        return role(gid, uid) >= MEMBER;
    }

    public boolean isMuted(long gid, long uid) {
        Group g = groups.get(gid);
        Member m = g == null ? null : g.members.get(uid);
        return m != null && m.mutedUntil > server.now();
    }

    public boolean exists(long gid) {
        return groups.containsKey(gid);
    }

    public long owner(long gid) {
        Group g = groups.get(gid);
        return g == null ? 0 : g.info.getCreatorId();
    }

    public String name(long gid) {
        Group g = groups.get(gid);
        return g == null ? "" : g.info.getGroupName();
    }

    /** Members and visitors, who get the group's messages. */
    public List<Long> audience(long gid) {
        List<Long> l = new ArrayList<>();
        Group g = groups.get(gid);
        if (g != null) {
            for (Member m : g.members.values()) {
                if (m.role >= MEMBER) {
                    l.add(m.uid);
                }
            }
            for (long v : g.visitors) {
                if (!l.contains(v)) {
                    l.add(v);
                }
            }
        }
        return l;
    }

    /** Groups of the given category (live square lists them). */
    public List<GroupC2S.GroupBaseInfo> groupsWhere(long memberUid, boolean liveOnly) {
        List<GroupC2S.GroupBaseInfo> l = new ArrayList<>();
        for (Group g : groups.values()) {
            if ((memberUid == 0 || isMember(g.info.getGroupId(), memberUid)) && (!liveOnly || g.live)) {
                l.add(info(g));
            }
        }
        return l;
    }

    // ---- helpers ----

    private GroupC2S.GroupBaseInfo info(Group g) {
        int count = 0;
        for (Member m : g.members.values()) {
            if (m.role >= MEMBER) {
                count++;
            }
        }
        return g.info.setMemberCount(count).build();
    }

    private GroupC2S.GroupMemBaseInfo member(Member m) {
        UserArea.User u = users.ensure(m.uid);
        return GroupC2S.GroupMemBaseInfo.newBuilder().setMemberId(m.uid)
                .setFullname(MixchatCommon.FullName.newBuilder().setFirstName(u.firstName).setLastName(u.lastName))
                .setAccountIcon(u.avatar).setMemberRole(m.role < MEMBER ? GONE : m.role).setStatus(m.role < MEMBER ? 1 : 0)
                .setIsDisabledChat(m.mutedUntil > server.now()).setJoinTime(m.joinTime)
                .setDisabledChatTime(m.mutedUntil).build();
    }

    private List<GroupC2S.GroupMemBaseInfo> members(Group g) {
        List<GroupC2S.GroupMemBaseInfo> l = new ArrayList<>();
        for (Member m : g.members.values()) {
            if (m.role >= MEMBER) {
                l.add(member(m));
            }
        }
        return l;
    }

    private List<String> avatars(Group g) {
        List<String> l = new ArrayList<>();
        for (Member m : g.members.values()) {
            if (m.role >= MEMBER && l.size() < 9) {
                l.add(users.ensure(m.uid).avatar);
            }
        }
        return l;
    }

    private MiliaoGroupMessage.MemberInfo who(long uid) {
        UserArea.User u = users.ensure(uid);
        return MiliaoGroupMessage.MemberInfo.newBuilder().setMemberId(uid).setMemberNick(u.displayName())
                .setAvatar(u.avatar).build();
    }

    private void touch(Group g) {
        g.info.setLastUpdateTime(server.now());
    }

    private Group newGroup(long creator, GroupC2S.GroupBaseInfo in) {
        long gid = server.nextId();
        GroupC2S.GroupBaseInfo.Builder b = in.toBuilder().setGroupId(gid).setCreatorId(creator)
                .setMemberLimit(MEMBER_LIMIT).setAdminLimit(ADMIN_LIMIT).setCreateTime(server.now())
                .setUrl(LINK).setGroupCode("g" + gid);
        Group g = new Group(b);
        groups.put(gid, g);
        add(g, creator, OWNER);
        touch(g);
        return g;
    }

    private Member add(Group g, long uid, int role) {
        Member m = g.members.get(uid);
        if (m == null) {
            m = new Member(uid);
            g.members.put(uid, m);
        }
        if (m.role < MEMBER) {
            m.joinTime = server.now();
        }
        m.role = Math.max(role, m.role);
        m.updateTime = server.now();
        return m;
    }

    /** Adds uids, pushes the join message; the blocked ones (who blocked the inviter) are returned. */
    private List<Long> join(Group g, long handler, List<Long> uids, int byWay) {
        List<Long> blocked = new ArrayList<>();
        MiliaoGroupMessage.JoinGroupSysMessage.Builder sys = MiliaoGroupMessage.JoinGroupSysMessage.newBuilder()
                .setByWay(byWay).setHandler(who(handler));
        for (long uid : uids) {
            if (users.get(uid) == null || isMember(g.info.getGroupId(), uid)) {
                continue;
            }
            if (uid != handler && server.area(RelationArea.class).isBlocked(uid, handler)) {
                blocked.add(uid);
                continue;
            }
            add(g, uid, MEMBER);
            sys.addJoiners(who(uid));
        }
        if (sys.getJoinersCount() > 0) {
            touch(g);
            server.area(GroupMessageArea.class).sys(g.info.getGroupId(), handler, 4, sys.build());
        }
        return blocked;
    }

    private boolean full(Group g, int adding) {
        return info(g).getMemberCount() + adding > g.info.getMemberLimit();
    }

    private void leave(Group g, long handler, List<Long> uids, int way) {
        MiliaoGroupMessage.ExitGroupSysMessage.Builder sys = MiliaoGroupMessage.ExitGroupSysMessage.newBuilder()
                .setByWay(way).setHandler(who(handler));
        List<Long> gone = new ArrayList<>();
        for (long uid : uids) {
            Member m = g.members.get(uid);
            if (m != null && m.role >= MEMBER && m.role != OWNER) {
                sys.addDeleteors(who(uid));
                gone.add(uid);
            }
        }
        if (gone.isEmpty()) {
            return;
        }
        // The leavers hear of it too, then drop out of the audience.
        server.area(GroupMessageArea.class).sys(g.info.getGroupId(), handler, 5, sys.build());
        for (long uid : gone) {
            Member m = g.members.get(uid);
            m.role = GONE;
            m.updateTime = server.now();
        }
        touch(g);
    }

    private Group group(long gid) {
        return groups.get(gid);
    }

    private Group byCode(String code) {
        for (Group g : groups.values()) {
            if (code != null && (code.equalsIgnoreCase(g.info.getGroupCode()) || code.equals(g.qrcode)
                    || code.equalsIgnoreCase(g.info.getUrl() + g.info.getGroupCode()))) {
                return g;
            }
        }
        return null;
    }

    // ---- commands ----

    private MessageLite create(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.CreateGroupReq req = GroupC2S.CreateGroupReq.parseFrom(c.data);
        if (req.getUserIdsCount() + 1 > MEMBER_LIMIT) {
            return c.fail(GROUP_FULL, GroupC2S.CreateGroupResp.newBuilder().setRetCode(GROUP_FULL).build());
        }
        Group g = newGroup(c.uid, req.getGroupInfo());
        MiliaoGroupMessage.CreateGroupSysMessage.Builder sys = MiliaoGroupMessage.CreateGroupSysMessage.newBuilder()
                .setFrom(who(c.uid));
        for (long uid : req.getUserIdsList()) {
            if (uid != c.uid && users.get(uid) != null && !server.area(RelationArea.class).isBlocked(uid, c.uid)) {
                add(g, uid, MEMBER);
                sys.addJoiners(who(uid));
            }
        }
        server.area(GroupMessageArea.class).sys(g.info.getGroupId(), c.uid, 1, sys.build());
        return GroupC2S.CreateGroupResp.newBuilder().setRetCode(0).setGroupInfo(info(g)).build();
    }

    private MessageLite createLive(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.CreateLiveGroupReq req = GroupC2S.CreateLiveGroupReq.parseFrom(c.data);
        Group g = newGroup(c.uid, GroupC2S.GroupBaseInfo.newBuilder().setGroupName(req.getGroupname())
                .setGroupIcon(req.getAvatar()).setDescription(req.getBio()).setGroupCategory(req.getType())
                .setIsLiveSquare(1).build());
        g.live = true;
        return GroupC2S.CreateLiveGroupRsp.newBuilder().setRetCode(0).setInfo(info(g)).build();
    }

    private MessageLite getInfo(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.GetGroupInfoReq req = GroupC2S.GetGroupInfoReq.parseFrom(c.data);
        Group g = group(req.getGroupId());
        if (g == null) {
            return c.fail(NO_GROUP, GroupC2S.GetGroupInfoResp.newBuilder().setRetCode(NO_GROUP).build());
        }
        GroupC2S.GetGroupInfoResp.Builder rsp = GroupC2S.GetGroupInfoResp.newBuilder().setRetCode(0)
                .setGroupInfo(info(g)).setPrivilege(role(g.info.getGroupId(), c.uid)).addAllAvatars(avatars(g));
        if (req.getNeedMember() != 0) {
            rsp.addAllMembers(members(g));
        }
        return rsp.build();
    }

    private MessageLite getMulti(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.GetMultiGroupInfoReq req = GroupC2S.GetMultiGroupInfoReq.parseFrom(c.data);
        GroupC2S.GetMultiGroupInfoRsp.Builder rsp = GroupC2S.GetMultiGroupInfoRsp.newBuilder().setRetCode(0);
        for (long gid : req.getGidsList()) {
            Group g = group(gid);
            if (g == null) {
                continue;
            }
            GroupC2S.MemberGroupInfo.Builder one = GroupC2S.MemberGroupInfo.newBuilder().setGid(gid)
                    .setInfo(info(g)).setPrivilege(role(gid, c.uid));
            if (req.getNeedMember() != 0) {
                one.addAllMembers(members(g));
            }
            rsp.addInfos(one);
        }
        return rsp.build();
    }

    /** Members changed after lastUpdateTime, oldest change first; lastUpdateTime 0 on the last page. */
    private MessageLite getMembers(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.GetGroupMemInfoListReq req = GroupC2S.GetGroupMemInfoListReq.parseFrom(c.data);
        Group g = group(req.getGroupId());
        if (g == null) {
            return c.fail(NO_GROUP, GroupC2S.GetGroupMemInfoListResp.newBuilder().setRetCode(NO_GROUP).build());
        }
        List<Member> changed = new ArrayList<>();
        for (Member m : g.members.values()) {
            if (m.updateTime > req.getLastUpdateTime()) {
                changed.add(m);
            }
        }
        Collections.sort(changed, (a, b) -> Long.compare(a.updateTime, b.updateTime));
        int limit = req.getLimit() > 0 ? req.getLimit() : changed.size();
        GroupC2S.GetGroupMemInfoListResp.Builder rsp = GroupC2S.GetGroupMemInfoListResp.newBuilder().setRetCode(0);
        for (int i = 0; i < changed.size() && i < limit; i++) {
            rsp.addMemberInfoList(member(changed.get(i)));
        }
        rsp.setLastUpdateTime(changed.size() > limit ? changed.get(limit - 1).updateTime : 0);
        return rsp.build();
    }

    private MessageLite updateInfo(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.UpdateGroupInfoReq req = GroupC2S.UpdateGroupInfoReq.parseFrom(c.data);
        GroupC2S.GroupBaseInfo in = req.getInfo();
        Group g = group(in.getGroupId());
        if (g == null) {
            return c.fail(NO_GROUP, GroupC2S.UpdateGroupInfoResp.newBuilder().setRetCode(NO_GROUP).build());
        }
        if (!isMember(in.getGroupId(), c.uid)) {
            return c.fail(NO_RIGHT, GroupC2S.UpdateGroupInfoResp.newBuilder().setRetCode(NO_RIGHT).build());
        }
        GroupMessageArea msgs = server.area(GroupMessageArea.class);
        if (in.hasGroupName() && !in.getGroupName().equals(g.info.getGroupName())) {
            g.info.setGroupName(in.getGroupName());
            msgs.sys(g.info.getGroupId(), c.uid, 3, MiliaoGroupMessage.UpdateGroupInfoSysMessage.newBuilder()
                    .setMsg(in.getGroupName()).setHandler(who(c.uid)).build());
        }
        if (in.hasGroupAnnounce()) {
            g.info.setGroupAnnounce(in.getGroupAnnounce()).setAnnounceTs(server.now());
            msgs.sys(g.info.getGroupId(), c.uid, 2, MiliaoGroupMessage.UpdateGroupInfoSysMessage.newBuilder()
                    .setMsg(in.getGroupAnnounce()).setHandler(who(c.uid)).build());
        }
        if (in.hasGroupIcon()) {
            g.info.setGroupIcon(in.getGroupIcon());
        }
        if (in.hasDescription()) {
            g.info.setDescription(in.getDescription());
        }
        if (in.hasInvisibleMsg()) {
            g.info.setInvisibleMsg(in.getInvisibleMsg());
        }
        if (in.hasIsLiveSquare()) {
            g.info.setIsLiveSquare(in.getIsLiveSquare());
        }
        if (in.hasGroupCategory() && in.getGroupCategory() != g.info.getGroupCategory()) {
            g.info.setGroupCategory(in.getGroupCategory());
            msgs.sys(g.info.getGroupId(), c.uid, 9, MiliaoGroupMessage.UpdateGroupInfoSysMessage.newBuilder()
                    .setHandler(who(c.uid)).build());
        }
        touch(g);
        return GroupC2S.UpdateGroupInfoResp.newBuilder().setRetCode(0).setAnnounceTs(g.info.getAnnounceTs()).build();
    }

    private MessageLite joinByInviter(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.JoinGroupByInviterReq req = GroupC2S.JoinGroupByInviterReq.parseFrom(c.data);
        Group g = group(req.getGid());
        if (g == null || !isMember(req.getGid(), c.uid)) {
            return c.fail(NO_GROUP, GroupC2S.JoinGroupByInviterRsp.newBuilder().setRetCode(NO_GROUP).build());
        }
        if (full(g, req.getUidsCount())) {
            return c.fail(GROUP_FULL, GroupC2S.JoinGroupByInviterRsp.newBuilder().setRetCode(GROUP_FULL).build());
        }
        List<Long> blocked = join(g, c.uid, req.getUidsList(), 1);
        return GroupC2S.JoinGroupByInviterRsp.newBuilder().setRetCode(0).addAllUids(blocked).build();
    }

    private MessageLite joinSelf(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.JoinLiveGroupReq req = GroupC2S.JoinLiveGroupReq.parseFrom(c.data);
        Group g = group(req.getGid());
        if (g == null) {
            return c.fail(NO_GROUP, GroupC2S.JoinLiveGroupRsp.newBuilder().setRetCode(NO_GROUP).build());
        }
        if (full(g, 1)) {
            return c.fail(GROUP_FULL, GroupC2S.JoinLiveGroupRsp.newBuilder().setRetCode(GROUP_FULL).build());
        }
        join(g, c.uid, Collections.singletonList(c.uid), 2);
        return GroupC2S.JoinLiveGroupRsp.newBuilder().setRetCode(0).build();
    }

    private MessageLite joinByQrcode(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.JoinGroupByQrcodeReq req = GroupC2S.JoinGroupByQrcodeReq.parseFrom(c.data);
        Group g = byCode(req.getQrcode());
        if (g == null) {
            return c.fail(BAD_CODE, GroupC2S.JoinGroupByInviterRsp.newBuilder().setRetCode(BAD_CODE).build());
        }
        if (full(g, 1)) {
            return c.fail(GROUP_FULL, GroupC2S.JoinGroupByInviterRsp.newBuilder().setRetCode(GROUP_FULL).build());
        }
        join(g, c.uid, Collections.singletonList(c.uid), 3);
        return GroupC2S.JoinGroupByInviterRsp.newBuilder().setRetCode(0).build();
    }

    private MessageLite joinByCode(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.JoinGroupByGroupCodeReq req = GroupC2S.JoinGroupByGroupCodeReq.parseFrom(c.data);
        Group g = byCode(req.getGroupCode());
        if (g == null) {
            return c.fail(BAD_CODE, GroupC2S.JoinGroupByGroupCodeRsp.newBuilder().setRetCode(BAD_CODE).build());
        }
        if (full(g, 1)) {
            return c.fail(GROUP_FULL, GroupC2S.JoinGroupByGroupCodeRsp.newBuilder().setRetCode(GROUP_FULL).build());
        }
        join(g, c.uid, Collections.singletonList(c.uid), 4);
        return GroupC2S.JoinGroupByGroupCodeRsp.newBuilder().setRetCode(0).build();
    }

    /** Leaving (the caller alone) or removal by the owner/an admin; an owner who leaves hands over. */
    private MessageLite remove(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.RemoveGroupMemReq req = GroupC2S.RemoveGroupMemReq.parseFrom(c.data);
        Group g = group(req.getGroupId());
        if (g == null) {
            return c.fail(NO_GROUP, GroupC2S.RemoveGroupMemResp.newBuilder().setRetCode(NO_GROUP).build());
        }
        int myRole = role(req.getGroupId(), c.uid);
        boolean self = req.getUserIdsCount() == 1 && req.getUserIds(0) == c.uid;
        if (!self) {
            for (long uid : req.getUserIdsList()) {
                if (myRole < ADMIN || role(req.getGroupId(), uid) >= myRole) {
                    return c.fail(NO_RIGHT, GroupC2S.RemoveGroupMemResp.newBuilder().setRetCode(NO_RIGHT).build());
                }
            }
        } else if (myRole == OWNER) {
            Member heir = null;
            for (Member m : g.members.values()) {
                if (m.uid != c.uid && m.role >= MEMBER && (heir == null || m.role > heir.role)) {
                    heir = m;
                }
            }
            g.members.get(c.uid).role = MEMBER;
            if (heir != null) {
                heir.role = OWNER;
                heir.updateTime = server.now();
                g.info.setCreatorId(heir.uid);
                server.area(GroupMessageArea.class).sys(g.info.getGroupId(), c.uid, 6,
                        MiliaoGroupMessage.TransferGroupOwnerSysMessage.newBuilder().setNewOwner(who(heir.uid)).build());
            }
        }
        leave(g, c.uid, req.getUserIdsList(), req.getExistWay());
        return GroupC2S.RemoveGroupMemResp.newBuilder().setRetCode(0).build();
    }

    /** event 1 promotes to admin (up to ADMIN_LIMIT admins), anything else dismisses; only the owner decides. */
    private MessageLite admins(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.PromoteOrDismissAdminReq req = GroupC2S.PromoteOrDismissAdminReq.parseFrom(c.data);
        Group g = group(req.getGroupId());
        if (g == null || role(req.getGroupId(), c.uid) != OWNER) {
            return c.fail(NO_RIGHT, GroupC2S.PromoteOrDismissAdminResp.newBuilder().setRetCode(NO_RIGHT).build());
        }
        if (req.getEvent() == 1 && g.members.values().stream().filter(m -> m.role == ADMIN
                || m.role == MEMBER && req.getUserIdsList().contains(m.uid)).count() > ADMIN_LIMIT) {
            return c.fail(ADMIN_FULL, GroupC2S.PromoteOrDismissAdminResp.newBuilder().setRetCode(ADMIN_FULL).build());
        }
        MiliaoGroupMessage.GroupMemberRoleChangeSysMessage.Builder sys = MiliaoGroupMessage.GroupMemberRoleChangeSysMessage.newBuilder();
        for (long uid : req.getUserIdsList()) {
            Member m = g.members.get(uid);
            if (m != null && m.role >= MEMBER && m.role != OWNER) {
                m.role = req.getEvent() == 1 ? ADMIN : MEMBER;
                m.updateTime = server.now();
                if (m.role == ADMIN) {
                    sys.addAdmins(who(uid));
                }
            }
        }
        touch(g);
        server.area(GroupMessageArea.class).sys(g.info.getGroupId(), c.uid, 8, sys.build());
        return GroupC2S.PromoteOrDismissAdminResp.newBuilder().setRetCode(0).build();
    }

    private MessageLite transfer(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.TransferGroupReq req = GroupC2S.TransferGroupReq.parseFrom(c.data);
        Group g = group(req.getGroupId());
        if (g == null || role(req.getGroupId(), c.uid) != OWNER || !isMember(req.getGroupId(), req.getUserId())) {
            return c.fail(NO_RIGHT, GroupC2S.TransferGroupResp.newBuilder().setRetCode(NO_RIGHT).build());
        }
        Member old = g.members.get(c.uid);
        Member heir = g.members.get(req.getUserId());
        old.role = MEMBER;
        old.updateTime = server.now();
        heir.role = OWNER;
        heir.updateTime = server.now();
        g.info.setCreatorId(heir.uid);
        touch(g);
        server.area(GroupMessageArea.class).sys(g.info.getGroupId(), c.uid, 6,
                MiliaoGroupMessage.TransferGroupOwnerSysMessage.newBuilder().setNewOwner(who(heir.uid)).build());
        return GroupC2S.TransferGroupResp.newBuilder().setRetCode(0).build();
    }

    /** disabledTime in seconds; 0 or less lifts the ban. */
    private MessageLite mute(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.UpdateMemberDisabledChatReq req = GroupC2S.UpdateMemberDisabledChatReq.parseFrom(c.data);
        Group g = group(req.getGid());
        int myRole = role(req.getGid(), c.uid);
        if (g == null || myRole < ADMIN) {
            return c.fail(NO_RIGHT, GroupC2S.UpdateMemberDisabledChatRsp.newBuilder().setRetCode(NO_RIGHT).build());
        }
        MiliaoGroupMessage.DisabledChatGroupSysMessage.Builder sys = MiliaoGroupMessage.DisabledChatGroupSysMessage.newBuilder()
                .setDisabledTime(req.getDisabledTime());
        for (long uid : req.getUidsList()) {
            Member m = g.members.get(uid);
            if (m != null && m.role >= MEMBER && m.role < myRole) {
                m.mutedUntil = req.getDisabledTime() > 0 ? server.now() + req.getDisabledTime() * 1000L : 0;
                m.updateTime = server.now();
                sys.addMembers(who(uid));
            }
        }
        touch(g);
        server.area(GroupMessageArea.class).sys(g.info.getGroupId(), c.uid, 10, sys.build());
        return GroupC2S.UpdateMemberDisabledChatRsp.newBuilder().setRetCode(0).build();
    }

    private MessageLite muteStatus(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.GetMemberDisabledChatStatusReq req = GroupC2S.GetMemberDisabledChatStatusReq.parseFrom(c.data);
        return GroupC2S.GetMemberDisabledChatStatusRsp.newBuilder().setRetCode(0)
                .setStatus(isMuted(req.getGid(), req.getUid() != 0 ? req.getUid() : c.uid)).build();
    }

    private MessageLite setting(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.UpdateGroupSettingReq req = GroupC2S.UpdateGroupSettingReq.parseFrom(c.data);
        Group g = group(req.getGroupId());
        if (g == null) {
            c.busiCode = NO_GROUP;
        } else if (req.getNotDisturb()) {
            g.silent.add(c.uid);
        } else {
            g.silent.remove(c.uid);
        }
        return null;
    }

    private MessageLite createQrcode(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.CreateGroupQrcodeReq req = GroupC2S.CreateGroupQrcodeReq.parseFrom(c.data);
        Group g = group(req.getGroupId());
        if (g == null || !isMember(req.getGroupId(), c.uid)) {
            return c.fail(NO_GROUP, GroupC2S.CreateGroupQrcodeResp.newBuilder().setRetCode(NO_GROUP).build());
        }
        if (g.qrcode == null) {
            g.qrcode = LINK + "q" + users.newToken().substring(0, 12);
        }
        return GroupC2S.CreateGroupQrcodeResp.newBuilder().setRetCode(0).setQrcode(g.qrcode).build();
    }

    private MessageLite verifyQrcode(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.VerifyGroupQrcodeReq req = GroupC2S.VerifyGroupQrcodeReq.parseFrom(c.data);
        Group g = byCode(req.getQrcode());
        if (g == null) {
            return GroupC2S.VerifyGroupQrcodeRsp.newBuilder().setRetCode(0).setStatus(false).build();
        }
        return GroupC2S.VerifyGroupQrcodeRsp.newBuilder().setRetCode(0).setStatus(true).setGroupInfo(info(g))
                .setIsMember(isMember(g.info.getGroupId(), c.uid)).addAllAvatars(avatars(g)).build();
    }

    private MessageLite getUrlCode(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.GetGroupUrlCodeReq req = GroupC2S.GetGroupUrlCodeReq.parseFrom(c.data);
        Group g = group(req.getGid());
        if (g == null) {
            return c.fail(NO_GROUP, GroupC2S.GetGroupUrlCodeRsp.newBuilder().setRetCode(NO_GROUP).build());
        }
        return GroupC2S.GetGroupUrlCodeRsp.newBuilder().setRetCode(0)
                .setUrl(g.info.getUrl() + g.info.getGroupCode()).build();
    }

    private MessageLite updateUrlCode(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.UpdateGroupUrlCodeReq req = GroupC2S.UpdateGroupUrlCodeReq.parseFrom(c.data);
        Group g = group(req.getGid());
        String code = req.getGroupCode();
        if (g == null || role(req.getGid(), c.uid) < ADMIN) {
            return c.fail(NO_RIGHT, GroupC2S.UpdateGroupUrlCodeRsp.newBuilder().setRetCode(NO_RIGHT).build());
        }
        if (!code.matches("[A-Za-z0-9_]{3,32}")) {
            return c.fail(BAD_CODE, GroupC2S.UpdateGroupUrlCodeRsp.newBuilder().setRetCode(BAD_CODE).build());
        }
        Group other = byCode(code);
        if (other != null && other != g) {
            return c.fail(CODE_TAKEN, GroupC2S.UpdateGroupUrlCodeRsp.newBuilder().setRetCode(CODE_TAKEN).build());
        }
        g.info.setGroupCode(code);
        touch(g);
        return GroupC2S.UpdateGroupUrlCodeRsp.newBuilder().setRetCode(0).setUrl(g.info.getUrl()).setGroupCode(code).build();
    }

    private MessageLite verifyCode(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.VerifyGroupCodeReq req = GroupC2S.VerifyGroupCodeReq.parseFrom(c.data);
        Group g = byCode(req.getGroupCode());
        if (g == null) {
            return GroupC2S.VerifyGroupCodeRsp.newBuilder().setRetCode(0).setStatus(false).build();
        }
        return GroupC2S.VerifyGroupCodeRsp.newBuilder().setRetCode(0).setStatus(true).setGroupInfo(info(g))
                .setIsMember(isMember(g.info.getGroupId(), c.uid)).addAllAvatars(avatars(g)).build();
    }

    private MessageLite accuse(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.AccusationGroupReq req = GroupC2S.AccusationGroupReq.parseFrom(c.data);
        if (group(req.getGid()) == null) {
            return c.fail(NO_GROUP, GroupC2S.AccusationGroupRsp.newBuilder().setRetCode(NO_GROUP).build());
        }
        return GroupC2S.AccusationGroupRsp.newBuilder().setRetCode(0).build();
    }

    private MessageLite visitorJoin(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.VisitorJoinGroupReq req = GroupC2S.VisitorJoinGroupReq.parseFrom(c.data);
        Group g = group(req.getGid());
        if (g == null) {
            return c.fail(NO_GROUP, GroupC2S.VisitorJoinGroupRsp.newBuilder().setRetCode(NO_GROUP).build());
        }
        g.visitors.add(c.uid);
        return GroupC2S.VisitorJoinGroupRsp.newBuilder().setRetCode(0).build();
    }

    private MessageLite visitorExit(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.VisitorExitGroupReq req = GroupC2S.VisitorExitGroupReq.parseFrom(c.data);
        Group g = group(req.getGid());
        if (g != null) {
            g.visitors.remove(c.uid);
        }
        return GroupC2S.VisitorExitGroupRsp.newBuilder().setRetCode(0).build();
    }

    private MessageLite setLive(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.SetLiveGroupReq req = GroupC2S.SetLiveGroupReq.parseFrom(c.data);
        Group g = group(req.getGid());
        if (g == null || role(req.getGid(), c.uid) != OWNER) {
            return c.fail(NO_RIGHT, GroupC2S.SetLiveGroupRsp.newBuilder().setRetCode(NO_RIGHT).build());
        }
        g.live = req.getStatus() == 1;
        touch(g);
        return GroupC2S.SetLiveGroupRsp.newBuilder().setRetCode(0).build();
    }

    private MessageLite setAnchor(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.SetLiveAnchorReq req = GroupC2S.SetLiveAnchorReq.parseFrom(c.data);
        Group g = group(req.getGid());
        if (g == null || role(req.getGid(), c.uid) < ADMIN || !isMember(req.getGid(), req.getAnchor())) {
            return c.fail(NO_RIGHT, GroupC2S.SetLiveGroupRsp.newBuilder().setRetCode(NO_RIGHT).build());
        }
        if (req.getStatus() == 1) {
            g.anchors.add(req.getAnchor());
        } else {
            g.anchors.remove(req.getAnchor());
        }
        return GroupC2S.SetLiveGroupRsp.newBuilder().setRetCode(0).build();
    }

    public boolean isAnchor(long gid, long uid) {
        Group g = group(gid);
        return g != null && (g.anchors.contains(uid) || role(gid, uid) == OWNER);
    }

    private MessageLite anchorList(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.GetLiveAnchorListReq req = GroupC2S.GetLiveAnchorListReq.parseFrom(c.data);
        Group g = group(req.getGid());
        if (g == null) {
            return c.fail(NO_GROUP, GroupC2S.GetLiveAnchorListRsp.newBuilder().setRetCode(NO_GROUP).build());
        }
        return GroupC2S.GetLiveAnchorListRsp.newBuilder().setRetCode(0).addAllAnchors(g.anchors).build();
    }

    private MessageLite anchorStatus(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.GetLiveAnchorStatusReq req = GroupC2S.GetLiveAnchorStatusReq.parseFrom(c.data);
        return GroupC2S.GetLiveAnchorStatusRsp.newBuilder().setRetCode(0)
                .setStatus(isAnchor(req.getGid(), c.uid) ? 1 : 0).build();
    }

    /** Categories of live groups (data/group_types.json). */
    private MessageLite typeList(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        GroupC2S.GetGroupTypeListReq.parseFrom(c.data);
        return GroupC2S.GetGroupTypeListRsp.newBuilder().setRetCode(0).addAllInfo(types).build();
    }
}
