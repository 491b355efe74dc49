package com.cyvabex.im.group;



import com.cyvabex.im.Host;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.contact.ContactManager;
import com.cyvabex.im.contact.ContactRelationApi;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.proto.GroupC2S;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Test setup: a peer creates a group on the server; or the signed-in user adds the given phones as contacts and creates a group with them and loads its members, as CreateGroupTest does. */
public final class GroupSetup {
    private GroupSetup() {
    }

    public static GroupInfo createGroup(List<Peer> out, String... phones) throws Exception {
        List<UserCache> users = new ArrayList<>();
        for (String phone : phones) {
            out.add(MiLinkServer.get().signUp("+95", phone));
            ContactRelationApi.addContact(0L, phone, "+95", "P" + phone.substring(phone.length() - 2), "");
        }
        ContactManager.syncContacts(null, true);
        for (Peer p : out) {
            users.add(UserCacheManager.getCached(p.uid));
        }
        AtomicReference<GroupInfo> created = new AtomicReference<>();
        GroupManager.INSTANCE.createGroup(users, msg -> created.set((GroupInfo) msg.obj));
        Host.waitFor(() -> created.get() != null);
        AtomicReference<Boolean> loaded = new AtomicReference<>(false);
        GroupCacheManager.INSTANCE.initGroupMembers(created.get().getGroupId(), msg -> loaded.set(true));
        Host.waitFor(() -> loaded.get());
        return created.get();
    }

    /** OWNER creates the group NAME on the server with MEMBERS, as its own app does. */
    public static GroupC2S.GroupBaseInfo createGroupAs(Peer owner, String name, long... members) throws Exception {
        GroupC2S.CreateGroupReq.Builder req = GroupC2S.CreateGroupReq.newBuilder()
                .setGroupInfo(GroupC2S.GroupBaseInfo.newBuilder().setGroupName(name));
        for (long member : members) {
            req.addUserIds(member);
        }
        return GroupC2S.CreateGroupResp.parseFrom(owner.send("mixchat.groupmanage.createGroup", req.build()).getData()).getGroupInfo();
    }
}
