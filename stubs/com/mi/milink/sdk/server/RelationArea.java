// Part of the in-process server replacement (see MiLinkServer): mixchat.relation.* (phone
// contacts upload, contact list with timestamps, add/delete/remark, block list, reports).
package com.mi.milink.sdk.server;

import com.cyvabex.im.proto.MixchatRelation;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RelationArea implements MiLinkServer.Area {
    public static final int NOT_REGISTERED = 110;

    static final class Entry {
        final long uid;
        String firstname = "";
        String lastname = "";
        String phone = "";
        boolean del;
        long ts;

        Entry(long uid) {
            this.uid = uid;
        }

        MixchatRelation.ContactInfo info() {
            return MixchatRelation.ContactInfo.newBuilder().setUid(uid).setDel(del)
                    .setFirstname(firstname).setLastname(lastname).setPhone(phone).build();
        }
    }

    private final Map<Long, Map<Long, Entry>> contacts = new HashMap<>();
    private final Map<Long, Map<Long, Entry>> blocks = new HashMap<>();
    private MiLinkServer server;
    private UserArea users;

    @Override
    public void register(MiLinkServer s) {
        server = s;
        users = s.area(UserArea.class);
        s.on("mixchat.relation.updatePhoneContacts", this::updatePhoneContacts);
        s.on("mixchat.relation.getContactList", this::getContactList);
        s.on("mixchat.relation.getBlockingList", this::getBlockingList);
        s.on("mixchat.relation.addContact", this::addContact);
        s.on("mixchat.relation.delContact", this::delContact);
        s.on("mixchat.relation.blockUser", this::blockUser);
        s.on("mixchat.relation.unblockUser", this::unblockUser);
        s.on("mixchat.relation.accuseUser", this::accuseUser);
        s.on("mixchat.relation.remarkContact", this::remarkContact);
    }

    private static Map<Long, Entry> of(Map<Long, Map<Long, Entry>> all, long owner) {
        Map<Long, Entry> m = all.get(owner);
        if (m == null) {
            m = new LinkedHashMap<>();
            all.put(owner, m);
        }
        return m;
    }

    /** owner has blocked other. */
    public boolean isBlocked(long owner, long other) {
        Entry e = of(blocks, owner).get(other);
        return e != null && !e.del;
    }

    public boolean isContact(long owner, long other) {
        Entry e = of(contacts, owner).get(other);
        return e != null && !e.del;
    }

    private Entry put(long owner, UserArea.User u, String first, String last) {
        Entry e = of(contacts, owner).get(u.uid);
        if (e == null) {
            e = new Entry(u.uid);
            of(contacts, owner).put(u.uid, e);
        }
        e.del = false;
        e.phone = u.region + u.phone;
        e.firstname = first != null && !first.isEmpty() ? first : (e.firstname.isEmpty() ? u.firstName : e.firstname);
        e.lastname = last != null && !last.isEmpty() ? last : (e.lastname.isEmpty() ? u.lastName : e.lastname);
        e.ts = server.now();
        return e;
    }

    private MessageLite updatePhoneContacts(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatRelation.UpdatePhoneContactsRequest req = MixchatRelation.UpdatePhoneContactsRequest.parseFrom(c.data);
        MixchatRelation.UpdatePhoneContactsResponse.Builder rsp = MixchatRelation.UpdatePhoneContactsResponse.newBuilder().setCode(0);
        for (MixchatRelation.PhoneContactAction a : req.getActionsList()) {
            UserArea.User u = users.byAnyNumber(a.getPhone());
            if (u == null || u.uid == c.uid) {
                continue;
            }
            Entry e = of(contacts, c.uid).get(u.uid);
            if (e == null || !e.del || req.getRecoverDeletedContacts()) {
                put(c.uid, u, a.getFirstname(), a.getLastname());
            }
            rsp.addUser(MixchatRelation.UidPhone.newBuilder().setPhone(a.getPhone()).setUid(u.uid));
        }
        return rsp.build();
    }

    private MessageLite getContactList(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatRelation.GetContactListRequest req = MixchatRelation.GetContactListRequest.parseFrom(c.data);
        MixchatRelation.GetContactListResponse.Builder rsp = MixchatRelation.GetContactListResponse.newBuilder().setCode(0);
        long latest = req.getTimestamp();
        int count = req.getCount() > 0 ? req.getCount() : Integer.MAX_VALUE;
        for (Entry e : of(contacts, c.uid).values()) {
            if (e.ts > req.getTimestamp() && rsp.getContactsCount() < count && (!e.del || req.getTimestamp() > 0)) {
                rsp.addContacts(e.info());
                latest = Math.max(latest, e.ts);
            }
        }
        return rsp.setTimestamp(latest).build();
    }

    private MessageLite getBlockingList(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatRelation.GetContactListRequest req = MixchatRelation.GetContactListRequest.parseFrom(c.data);
        MixchatRelation.GetBlockingListResponse.Builder rsp = MixchatRelation.GetBlockingListResponse.newBuilder().setCode(0);
        int count = req.getCount() > 0 ? req.getCount() : Integer.MAX_VALUE;
        for (Entry e : of(blocks, c.uid).values()) {
            if (!e.del && rsp.getContactsCount() < count) {
                rsp.addContacts(e.info());
            }
        }
        return rsp.build();
    }

    private MessageLite addContact(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatRelation.AddContactRequest req = MixchatRelation.AddContactRequest.parseFrom(c.data);
        UserArea.User u = req.getContactId() > 0 ? users.get(req.getContactId())
                : users.byPhone(req.getRegionCode(), req.getPhone());
        if (u == null && req.hasPhone()) {
            u = users.byAnyNumber(req.getPhone());
        }
        if (u == null || u.uid == c.uid) {
            return c.fail(NOT_REGISTERED, MixchatRelation.AddContactResponse.newBuilder().setCode(NOT_REGISTERED).build());
        }
        Entry e = put(c.uid, u, req.getFirstname(), req.getLastname());
        return MixchatRelation.AddContactResponse.newBuilder().setCode(0).setContact(e.info()).build();
    }

    private MessageLite delContact(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatRelation.DelContactRequest req = MixchatRelation.DelContactRequest.parseFrom(c.data);
        Entry e = of(contacts, c.uid).get(req.getContactUid());
        if (e != null) {
            e.del = true;
            e.ts = server.now();
        }
        return MixchatRelation.DelContactResponse.newBuilder().setCode(0).build();
    }

    private MessageLite blockUser(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatRelation.BlockUserRequest req = MixchatRelation.BlockUserRequest.parseFrom(c.data);
        block(c.uid, req.getBlockUid());
        return MixchatRelation.BlockUserResponse.newBuilder().setCode(0).build();
    }

    private void block(long owner, long other) {
        Entry e = of(blocks, owner).get(other);
        if (e == null) {
            e = new Entry(other);
            of(blocks, owner).put(other, e);
        }
        e.del = false;
        e.ts = server.now();
    }

    private MessageLite unblockUser(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatRelation.UnblockUserRequest req = MixchatRelation.UnblockUserRequest.parseFrom(c.data);
        Entry e = of(blocks, c.uid).get(req.getBlockUid());
        if (e != null) {
            e.del = true;
            e.ts = server.now();
        }
        return MixchatRelation.UnblockUserResponse.newBuilder().setCode(0).build();
    }

    /** A report also blocks the user, as the app does locally. */
    private MessageLite accuseUser(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatRelation.AccuseUserRequest req = MixchatRelation.AccuseUserRequest.parseFrom(c.data);
        block(c.uid, req.getPeer());
        return MixchatRelation.AccuseUserResponse.newBuilder().setCode(0).build();
    }

    private MessageLite remarkContact(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatRelation.RemarkContactRequest req = MixchatRelation.RemarkContactRequest.parseFrom(c.data);
        Entry e = of(contacts, c.uid).get(req.getContact());
        if (e == null || e.del) {
            return c.fail(NOT_REGISTERED, MixchatRelation.RemarkContactResponse.newBuilder().setCode(NOT_REGISTERED).build());
        }
        e.firstname = req.getFirstname();
        e.lastname = req.getLastname();
        e.ts = server.now();
        return MixchatRelation.RemarkContactResponse.newBuilder().setCode(0).build();
    }
}
