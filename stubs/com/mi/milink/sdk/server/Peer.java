// Part of the in-process server replacement (see MiLinkServer): a second user's client for
// tests. send() goes through the same handlers as the app's MiLinkClientIpc; what the server
// pushes to this user is kept in received() and handed to an optional listener.
package com.mi.milink.sdk.server;

import com.google.protobuf.MessageLite;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.IPacketListener;

import java.util.ArrayList;
import java.util.List;

public final class Peer {
    public final long uid;
    private final MiLinkServer server;
    private final List<PacketData> received = new ArrayList<>();
    private IPacketListener forward;

    final IPacketListener listener = new IPacketListener() {
        @Override
        public void onReceive(ArrayList<PacketData> packets) {
            IPacketListener l;
            synchronized (received) {
                received.addAll(packets);
                l = forward;
            }
            if (l != null) {
                l.onReceive(packets);
            }
        }
    };

    Peer(MiLinkServer server, long uid) {
        this.server = server;
        this.uid = uid;
    }

    public PacketData send(PacketData packet) {
        return server.handle(uid, packet);
    }

    public PacketData send(String command, MessageLite request) {
        return send(new PacketData(command, request.toByteArray()));
    }

    /** The pushes received so far (a copy). */
    public List<PacketData> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void setListener(IPacketListener l) {
        synchronized (received) {
            forward = l;
        }
    }
}
