// Replaces the MiLink SDK's com.mi.milink.sdk.client.ipc.MiLinkClientIpc (the long connection of
// the signed-in user): init logs the user in at the in-process MiLinkServer, sendSync hands each
// packet to it, and the server's pushes reach the registered IPacketListener.
package com.mi.milink.sdk.client.ipc;

import com.mi.milink.sdk.account.manager.MiAccountManager;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.IEventListener;
import com.mi.milink.sdk.client.IPacketListener;
import com.mi.milink.sdk.client.MiLinkObserver;
import com.mi.milink.sdk.event.MiLinkEvent;
import com.mi.milink.sdk.server.MiLinkServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MiLinkClientIpc {
    private static MiLinkObserver observer;
    private static IEventListener eventListener;
    private static IPacketListener packetListener;
    private static long uid;
    private static String serviceToken;
    private static boolean logined;
    private static int logLevel;
    private static Object checkSubscriber;

    public static void setMilinkStateObserver(MiLinkObserver o) {
        observer = o;
    }

    public static void setEventListener(IEventListener l) {
        eventListener = l;
    }

    public static void setPacketListener(IPacketListener l) {
        packetListener = l;
    }

    public static void setMilinkLogLevel(int level) {
        logLevel = level;
    }

    public static void init(String user, String token, String securityKey, Object passport, boolean debug) {
        long id;
        try {
            id = Long.parseLong(user);
        } catch (NumberFormatException e) {
            id = 0;
        }
        synchronized (MiLinkClientIpc.class) {
            if (logined && id != uid) {
                MiLinkServer.get().disconnect(uid);
            }
            uid = id;
            serviceToken = token;
            logined = MiLinkServer.get().login(id, token, packetListener, eventListener);
            MiAccountManager.getInstance().setUserId(logined ? user : null);
            if (checkSubscriber == null) {
                checkSubscriber = new CheckSubscriber();
                EventBus.getDefault().register(checkSubscriber);
            }
        }
        if (observer != null) {
            observer.onServiceConnected(System.currentTimeMillis());
            observer.onServerStateUpdate(0, logined ? 2 : 1);
            observer.onLoginStateUpdate(logined ? 2 : 0);
        }
    }

    public static boolean isMiLinkLogined() {
        return logined;
    }

    /** Drops the session without telling the observer (a re-init follows). */
    public static void dropSession() {
        synchronized (MiLinkClientIpc.class) {
            if (logined) {
                MiLinkServer.get().disconnect(uid);
            }
            logined = false;
        }
    }

    public static void logoff() {
        dropSession();
        synchronized (MiLinkClientIpc.class) {
            uid = 0;
            serviceToken = null;
            MiAccountManager.getInstance().setUserId(null);
        }
        if (observer != null) {
            observer.onLoginStateUpdate(0);
        }
    }

    /** Answer of the server, or null when no user is logged in or no server answers. */
    public static PacketData sendSync(PacketData packet, int timeout) {
        long from;
        synchronized (MiLinkClientIpc.class) {
            if (!logined) {
                return null;
            }
            from = uid;
        }
        return MiLinkServer.get().handle(from, packet);
    }

    public static class CheckSubscriber {
        @Subscribe
        public void onEvent(MiLinkEvent.ClientActionEvent event) {
            if (event.type == MiLinkEvent.ClientActionEvent.EventType.ClientRequestCheckConnection
                    && !logined && uid != 0) {
                init(String.valueOf(uid), serviceToken, null, null, false);
            }
        }
    }
}
