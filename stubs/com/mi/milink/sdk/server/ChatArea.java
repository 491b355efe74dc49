// Part of the in-process server replacement (see MiLinkServer): one-to-one chat, both
// miliao.chat.* and the anonymous (meet) anonymous.chat.* family (one instance per prefix):
// send (seq per conversation, push to the receiver), sync/pullNew/pullOld, delete/clear/recall,
// composing and read notices, mute setting.
package com.mi.milink.sdk.server;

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

public class ChatArea implements MiLinkServer.Area {
    /** The receiver has blocked the sender; the app drops the message. */
    public static final int REFUSED = 6014;

    static final class Stored {
        MiliaoChatMessage.ChatMessage msg;
        final Set<Long> deletedBy = new HashSet<>();
        boolean recalled;
    }

    static final class Conversation {
        final List<Stored> messages = new ArrayList<>();
        final Map<Long, Long> readSeq = new HashMap<>();
    }

    private final String prefix;
    private final Map<String, Conversation> conversations = new HashMap<>();
    private final Map<String, Boolean> notDisturb = new HashMap<>();
    private MiLinkServer server;

    public ChatArea() {
        this("miliao");
    }

    /** prefix "miliao" or "anonymous". */
    public ChatArea(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public void register(MiLinkServer s) {
        server = s;
        s.on(prefix + ".chat.sendMsg", this::send);
        s.on(prefix + ".chat.syncMsg", this::sync);
        s.on(prefix + ".chat.pullNew", this::pullNew);
        s.on(prefix + ".chat.pullOld", this::pullOld);
        s.on(prefix + ".chat.deleteMsg", this::delete);
        s.on(prefix + ".chat.clearMsg", this::clear);
        s.on(prefix + ".chat.recallMsg", this::recall);
        s.on(prefix + ".chat.composing", this::composing);
        s.on(prefix + ".chat.readMsg", this::read);
        if (prefix.equals("miliao")) {
            s.on("miliao.chat.setUserSetting", this::setUserSetting);
            s.on("miliao.chat.helloMsg", this::hello);
        }
    }

    private static String key(long a, long b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    private Conversation conv(long a, long b) {
        String k = key(a, b);
        Conversation c = conversations.get(k);
        if (c == null) {
            c = new Conversation();
            conversations.put(k, c);
        }
        return c;
    }

    public boolean isNotDisturb(long uid, long peer) {
        return Boolean.TRUE.equals(notDisturb.get(uid + ">" + peer));
    }

    /** What uid sees of a stored message: msgStatus 10 recalled, 1/2/3 deleted by from/to/both. */
    private static MiliaoChatMessage.ChatMessage view(Stored s) {
        int status = 0;
        if (s.recalled) {
            status = 10;
        } else {
            boolean byFrom = s.deletedBy.contains(s.msg.getFrom());
            boolean byTo = s.deletedBy.contains(s.msg.getTo());
            status = byFrom && byTo ? 3 : byFrom ? 1 : byTo ? 2 : 0;
        }
        return s.msg.toBuilder().setMsgStatus(status).build();
    }

    /** Stores and pushes a message from -> to; used by other areas for system messages too. */
    public MiliaoChatMessage.ChatMessage deliver(MiliaoChatMessage.ChatMessage.Builder b) {
        Conversation c = conv(b.getFrom(), b.getTo());
        long seq = c.messages.isEmpty() ? 1 : c.messages.get(c.messages.size() - 1).msg.getSeq() + 1;
        Stored s = new Stored();
        s.msg = b.setSeq(seq).setTimestamp(server.now()).build();
        c.messages.add(s);
        server.push(s.msg.getTo(), prefix + ".chat.pushMsg",
                MiliaoChatMessage.ChatMessagePush.newBuilder().setChatMsg(s.msg).build());
        return s.msg;
    }

    private MessageLite send(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoChatMessage.SendChatMessageRequest req = MiliaoChatMessage.SendChatMessageRequest.parseFrom(c.data);
        long to = req.getTo();
        if (server.area(RelationArea.class).isBlocked(to, c.uid)
                || prefix.equals("anonymous") && server.area(MeetArea.class).isBlacklisted(to, c.uid)) {
            return c.fail(REFUSED, MiliaoChatMessage.SendChatMessageResponse.newBuilder().setRet(REFUSED).build());
        }
        Conversation conv = conv(c.uid, to);
        if (req.getCid() != 0) {
            for (Stored s : conv.messages) {
                if (s.msg.getFrom() == c.uid && s.msg.getCid() == req.getCid()) {
                    return MiliaoChatMessage.SendChatMessageResponse.newBuilder().setRet(0)
                            .setSeq(s.msg.getSeq()).setTimestamp(s.msg.getTimestamp()).build();
                }
            }
        }
        MiliaoChatMessage.ChatMessage m = deliver(MiliaoChatMessage.ChatMessage.newBuilder()
                .setMsgType(req.getMsgType()).setFrom(c.uid).setTo(to).setCid(req.getCid())
                .setStyle(req.getStyle()).setEncryptType(req.getEncryptType()).setMsgBody(req.getMsgBody())
                .setMsgExt(req.getMsgExt()).setQuote(req.getQuote()).setForward(req.getForward()));
        return MiliaoChatMessage.SendChatMessageResponse.newBuilder().setRet(0)
                .setSeq(m.getSeq()).setTimestamp(m.getTimestamp()).build();
    }

    /** The newest limit messages above maxSeq, and the recalled ones among them. */
    private MessageLite sync(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoChatMessage.SyncChatMessageRequest req = MiliaoChatMessage.SyncChatMessageRequest.parseFrom(c.data);
        List<Stored> all = conv(c.uid, req.getPeer()).messages;
        int limit = req.getLimit() > 0 ? req.getLimit() : 20;
        MiliaoChatMessage.SyncChatMessageResponse.Builder rsp = MiliaoChatMessage.SyncChatMessageResponse.newBuilder().setRet(0);
        int from = all.size();
        while (from > 0 && all.get(from - 1).msg.getSeq() > req.getMaxSeq() && all.size() - from < limit) {
            from--;
        }
        for (Stored s : all.subList(from, all.size())) {
            if (s.recalled) {
                rsp.addRecallMessage(view(s));
            } else {
                rsp.addChatMessage(view(s));
            }
        }
        return rsp.build();
    }

    /** Messages from startSeq on, oldest first. */
    private MessageLite pullNew(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoChatMessage.PullNewChatMessageRequest req = MiliaoChatMessage.PullNewChatMessageRequest.parseFrom(c.data);
        int limit = req.getLimit() > 0 ? req.getLimit() : 20;
        MiliaoChatMessage.PullNewChatMessageResponse.Builder rsp = MiliaoChatMessage.PullNewChatMessageResponse.newBuilder().setRet(0);
        for (Stored s : conv(c.uid, req.getPeer()).messages) {
            if (s.msg.getSeq() >= req.getStartSeq() && rsp.getChatMessageCount() < limit) {
                rsp.addChatMessage(view(s));
            }
        }
        return rsp.build();
    }

    /** The newest limit messages up to startSeq (0: the newest), oldest first. */
    private MessageLite pullOld(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoChatMessage.PullOldChatMessageRequest req = MiliaoChatMessage.PullOldChatMessageRequest.parseFrom(c.data);
        int limit = req.getLimit() > 0 ? req.getLimit() : 20;
        List<MiliaoChatMessage.ChatMessage> page = new ArrayList<>();
        List<Stored> all = conv(c.uid, req.getPeer()).messages;
        for (int i = all.size() - 1; i >= 0 && page.size() < limit; i--) {
            Stored s = all.get(i);
            if (req.getStartSeq() <= 0 || s.msg.getSeq() <= req.getStartSeq()) {
                page.add(0, view(s));
            }
        }
        return MiliaoChatMessage.PullOldChatMessageResponse.newBuilder().setRet(0).addAllChatMessage(page).build();
    }

    private MessageLite delete(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoChatMessage.DeleteChatMessageRequest req = MiliaoChatMessage.DeleteChatMessageRequest.parseFrom(c.data);
        for (Stored s : conv(c.uid, req.getPeer()).messages) {
            if (req.getSeqArrList().contains(s.msg.getSeq())) {
                s.deletedBy.add(c.uid);
            }
        }
        return null;
    }

    private MessageLite clear(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoChatMessage.ClearChatMessageRequest req = MiliaoChatMessage.ClearChatMessageRequest.parseFrom(c.data);
        for (Stored s : conv(c.uid, req.getPeer()).messages) {
            s.deletedBy.add(c.uid);
        }
        return null;
    }

    /** Only the sender recalls; both sides hear of it through notify type 6. */
    private MessageLite recall(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoChatMessage.RecallChatMessageRequest req = MiliaoChatMessage.RecallChatMessageRequest.parseFrom(c.data);
        List<Long> done = new ArrayList<>();
        for (Stored s : conv(c.uid, req.getPeer()).messages) {
            if (req.getSeqArrList().contains(s.msg.getSeq()) && s.msg.getFrom() == c.uid) {
                s.recalled = true;
                done.add(s.msg.getSeq());
            }
        }
        if (done.isEmpty()) {
            c.busiCode = 1;
            return null;
        }
        MiliaoMessageCommon.MessageNotify notify = MiliaoMessageCommon.MessageNotify.newBuilder().setNotifyType(6)
                .setNotifyExt(MiliaoMessageCommon.RecallChatMessageNotify.newBuilder().setFrom(c.uid)
                        .setTo(req.getPeer()).addAllSeqArr(done).build().toByteString()).build();
        server.push(req.getPeer(), prefix + ".notify.msg", notify);
        return null;
    }

    private MessageLite composing(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoChatMessage.SendComposingMessageRequest req = MiliaoChatMessage.SendComposingMessageRequest.parseFrom(c.data);
        server.push(req.getTo(), prefix + ".notify.msg", MiliaoMessageCommon.MessageNotify.newBuilder().setNotifyType(8)
                .setNotifyExt(MiliaoMessageCommon.ComposingMessageNotify.newBuilder().setFrom(c.uid).build().toByteString())
                .build());
        return null;
    }

    /** The peer hears uid's read mark through <prefix>.push.chatReadNotify. */
    private MessageLite read(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoChatMessage.SendChatReadMessageRequest req = MiliaoChatMessage.SendChatReadMessageRequest.parseFrom(c.data);
        Conversation conv = conv(c.uid, req.getPeer());
        Long old = conv.readSeq.get(c.uid);
        if (old == null || old < req.getReadSeq()) {
            conv.readSeq.put(c.uid, req.getReadSeq());
            server.push(req.getPeer(), prefix + ".push.chatReadNotify", MiliaoChatMessage.ChatReadNotify.newBuilder()
                    .setPeerUid(c.uid).setReceiver(req.getPeer()).setReadSeq(req.getReadSeq()).build());
        }
        return null;
    }

    private MessageLite setUserSetting(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoChatMessage.SetChatUserSettingRequest req = MiliaoChatMessage.SetChatUserSettingRequest.parseFrom(c.data);
        notDisturb.put(c.uid + ">" + req.getPeer(), req.getSetting().getNotDisturb());
        return null;
    }

    private MessageLite hello(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MiliaoChatMessage.SayHelloMessageRequest.parseFrom(c.data);
        return MiliaoChatMessage.SayHelloMessageResponse.newBuilder().setRet(0).build();
    }
}
