// Replaces the app's servers behind MiLink (in-process): each PacketData that MiLinkClientIpc or
// MiLinkChannelClient hands over is answered by the handler registered for its command, from
// state kept in memory; pushes go to the IPacketListener of the user they are for. One handler
// class per area (AccountArea, ChatArea, GroupArea, ...); another area is added with addArea.
// Tests play a second user through as(uid) (see Peer), or create one with signUp(region, phone).
package com.mi.milink.sdk.server;

import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.IEventListener;
import com.mi.milink.sdk.client.IPacketListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MiLinkServer {
    private static final String TAG = "MiLinkServer";

    /** Answers one command; the uid of the caller is call.uid (0 on the pre-login channel). */
    public interface Handler {
        MessageLite handle(Call call) throws InvalidProtocolBufferException;
    }

    /** A group of handlers with its own state; registers its commands with on(). */
    public interface Area {
        void register(MiLinkServer server);
    }

    public static final class Call {
        public final MiLinkServer server;
        public final long uid;
        public final String command;
        public final byte[] data;
        int busiCode;

        Call(MiLinkServer server, long uid, String command, byte[] data) {
            this.server = server;
            this.uid = uid;
            this.command = command;
            this.data = data;
        }

        /** The answer carries code as the packet's business code too. */
        public MessageLite fail(int code, MessageLite rsp) {
            busiCode = code;
            return rsp;
        }
    }

    private static final class Session {
        final IPacketListener listener;
        final IEventListener events;

        Session(IPacketListener listener, IEventListener events) {
            this.listener = listener;
            this.events = events;
        }
    }

    private static MiLinkServer instance;

    public static synchronized MiLinkServer get() {
        if (instance == null) {
            instance = new MiLinkServer();
        }
        return instance;
    }

    /** Forgets all state (a fresh server for the next test). */
    public static synchronized void reset() {
        instance = null;
    }

    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<Class<?>, Area> areas = new LinkedHashMap<>();
    private final Map<Long, Session> sessions = new HashMap<>();
    private final Map<Long, Peer> peers = new HashMap<>();
    private final List<Object[]> outbox = new ArrayList<>();
    private boolean handling;
    private long lastId = 1000000;
    private long lastTime;

    private MiLinkServer() {
        addArea(new UserArea());
        addArea(new AccountArea());
        addArea(new RelationArea());
        addArea(new ChatArea());
        addArea(new GroupArea());
        addArea(new GroupMessageArea());
        addArea(new StickerArea());
        addArea(new MeetArea());
        addArea(new MsgFlowArea());
        addArea(new LiveArea());
        addArea(new PayArea());
        addArea(new ContractArea());
        addArea(new VoipArea());
        addArea(new com.mi.milink.sdk.server.http.HttpArea());
    }

    public synchronized void addArea(Area area) {
        areas.put(area.getClass(), area);
        area.register(this);
    }

    public synchronized <T> T area(Class<T> type) {
        return type.cast(areas.get(type));
    }

    public synchronized void on(String command, Handler handler) {
        handlers.put(command, handler);
    }

    /** A new id, unique on this server (users, groups, rooms, ...). */
    public synchronized long nextId() {
        return ++lastId;
    }

    /** Milliseconds, strictly increasing from call to call. */
    public synchronized long now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return lastTime;
    }

    /** Signs uid in with its token; listener and events get what is pushed to uid. */
    public boolean login(long uid, String token, IPacketListener listener, IEventListener events) {
        synchronized (this) {
            if (uid <= 0 || token == null || token.isEmpty() || !area(UserArea.class).checkToken(uid, token)) {
                return false;
            }
            sessions.put(uid, new Session(listener, events));
        }
        return true;
    }

    public synchronized void disconnect(long uid) {
        sessions.remove(uid);
    }

    public synchronized boolean isOnline(long uid) {
        return sessions.containsKey(uid);
    }

    /** A client for another user, driven by a test; the user is created if the server has none. */
    public synchronized Peer as(long uid) {
        Peer peer = peers.get(uid);
        if (peer == null) {
            area(UserArea.class).ensure(uid);
            peer = new Peer(this, uid);
            peers.put(uid, peer);
            sessions.put(uid, new Session(peer.listener, null));
        }
        return peer;
    }

    /** Registers a new user (a well-formed phone) and returns a client for it. */
    public Peer signUp(String region, String phone) {
        long uid;
        synchronized (this) {
            uid = area(UserArea.class).create(region, phone).uid;
        }
        return as(uid);
    }

    public PacketData handle(long uid, PacketData packet) {
        PacketData answer;
        List<Object[]> pushes;
        synchronized (this) {
            Handler handler = handlers.get(packet.getCommand());
            if (handler == null) {
                Log.w(TAG, "no server for " + packet.getCommand());
                return null;
            }
            byte[] data = packet.getData() == null ? new byte[0] : packet.getData();
            Call call = new Call(this, uid, packet.getCommand(), data);
            answer = new PacketData();
            answer.setCommand(packet.getCommand());
            handling = true;
            try {
                MessageLite rsp = handler.handle(call);
                answer.setData(rsp == null ? new byte[0] : rsp.toByteArray());
                answer.setBusiCode(call.busiCode);
            } catch (InvalidProtocolBufferException e) {
                Log.w(TAG, "bad packet " + packet.getCommand(), e);
                answer.setData(new byte[0]);
                answer.setMnsCode(1);
            } catch (RuntimeException e) {
                Log.e(TAG, "server error on " + packet.getCommand(), e);
                answer.setData(new byte[0]);
                answer.setMnsCode(2);
            } finally {
                handling = false;
            }
            pushes = new ArrayList<>(outbox);
            outbox.clear();
        }
        deliver(pushes);
        return answer;
    }

    /** Sends command + msg to uid; a user who is not connected gets nothing (he syncs later). */
    public void push(long uid, String command, MessageLite msg) {
        List<Object[]> pushes;
        synchronized (this) {
            outbox.add(new Object[]{uid, command, msg.toByteArray()});
            if (handling) {
                return;
            }
            pushes = new ArrayList<>(outbox);
            outbox.clear();
        }
        deliver(pushes);
    }

    private void deliver(List<Object[]> pushes) {
        for (Object[] p : pushes) {
            Session session;
            synchronized (this) {
                session = sessions.get((Long) p[0]);
            }
            if (session == null || session.listener == null) {
                continue;
            }
            ArrayList<PacketData> list = new ArrayList<>();
            list.add(new PacketData((String) p[1], (byte[]) p[2]));
            session.listener.onReceive(list);
        }
    }

    /** Tells uid's client it was kicked off (another device signed in). */
    public void kick(long uid, String device) {
        Session session;
        synchronized (this) {
            session = sessions.remove(uid);
        }
        if (session != null && session.events != null) {
            session.events.onEventKickedByServer(1, System.currentTimeMillis() / 1000, device);
        }
    }
}
