/*
 * Connects the app to the MiLink IPC client. The singleton's constructor registers the
 * connection-state observer and this class's event and packet listeners with MiLinkClientIpc, and
 * makes ChatManager the PacketDispatcher's listener. Incoming packets flow from packetListener to
 * PacketDispatcher and on to ChatManager. Outgoing packets go through sendSync, or through
 * sendAsync and sendAsyncWithTimeout, which run the send on the default pool and report to a
 * SendPacketListener. Kick-off notices are saved to user preferences and posted as sticky EventBus
 * events.
 */
package com.cyvabex.im.milink;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.IEventListener;
import com.mi.milink.sdk.client.IPacketListener;
import com.mi.milink.sdk.client.SendPacketListener;
import com.mi.milink.sdk.client.ipc.MiLinkClientIpc;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.PreferenceUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public  class MiLinkClientAdapter {

    private static volatile MiLinkClientAdapter instance = null;

    public static MiLinkClientAdapter getInstance() {
        if (instance == null) {
            synchronized (MiLinkClientAdapter.class) {
                if (instance == null) {
                    instance = new MiLinkClientAdapter();
                }
            }
        }
        return instance;
    }

    
    /**
     * The listener fields below are initialised before this body runs, because Java runs field
     * initialisers first, so the listeners registered here are non-null even though they are
     * declared later.
     */
    private MiLinkClientAdapter() {
    	MiLinkClientIpc.setMilinkStateObserver(MiLinkStateObserver.getInstance());
    	MiLinkClientIpc.setEventListener(eventListener);
    	MiLinkClientIpc.setPacketListener(packetListener);
    	PacketDispatcher.getInstance().setListener(ChatManager.getInstance());
    }

    private final IPacketListener packetListener = new IPacketListener() {
        @Override
        public void onReceive(ArrayList<PacketData> packets) {
            if (packets == null || packets.size() == 0) {
                FriendiumLog.warn("MiLinkClientAdapter收到空数据");
            }
            // A null or empty list is still forwarded after the warning; PacketDispatcher drops
            // null, and an empty list dispatches nothing.
            PacketDispatcher.getInstance().dispatchPackets(packets);
        }
    };
    private final IEventListener eventListener = new IEventListener() {
        @Override
        public void onEventKickedByServer(int type, long kickTime, String device) {
            FriendiumLog.error("onEventKickedByServer , i = " + type + " , time = " + kickTime+" ,  device = "+device);
            // The time is scaled by 1000 before it is stored or posted; for example, 5 becomes
            // 5000.
            kickTime = kickTime * 1000;
            // Device and time are saved only when both are usable. An empty device or a
            // non-positive scaled time leaves any earlier saved values in place.
            if(!TextUtils.isEmpty(device) && kickTime>0){
               PreferenceUtils.setUserString("key_kick_off_device",device);
               PreferenceUtils.setUserLong("key_kick_off_time",kickTime);
            }
            EventParams.FileInfoEvent event = new EventParams.FileInfoEvent();
            event.type = type;
            event.id = kickTime;
            event.path = device;
            // Any scaled time below 300000000, including 0 and the 5000 above, is replaced by the
            // current clock time in the event. The stored preference keeps the scaled value.
            if (event.id < 300000000L){
                event.id = System.currentTimeMillis();
            }
            
            // Posting sticky keeps the last kick event in EventBus, so a subscriber that registers
            // after this call still receives it.
            EventBus.getDefault().postSticky(event);
        }

        @Override
        public void onEventServiceTokenExpired() {
        }

        @Override
        public void onEventInvalidPacket() {
            FriendiumLog.warn("MiLink  收到不合法的包");
        }

        @Override
        public void onEventShouldCheckUpdate() {
        }

        @Override
        public void onEventGetServiceToken() {
        }
    };

    public  void init(String userName, String userToken, String securityKey, boolean debug) {
        FriendiumLog.warn("-----MilinkClientAdapter  init ");
        MiLinkClientIpc.init(userName,userToken, securityKey,null,debug);
    }

    public boolean isLoggedIn() {
        return MiLinkClientIpc.isMiLinkLogined();
    }

    public void sendAsync(PacketData packet,SendPacketListener listener) {
        packet.getCommand();
        System.currentTimeMillis();

        // doInBackground runs sendSync with its 10 * 1000 timeout off the calling thread.
        // onPostExecute then delivers the result on the main thread, as AsyncTask does.
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object[], Integer, PacketData>() {
            @Override
            protected PacketData doInBackground(Object[]... objects) {
                return sendSync(packet);

            }

            @Override
            protected void onPostExecute(PacketData result) {
                deliverResult(result);
            }

            protected void deliverResult(PacketData packet) {
                if(listener!=null){
                    // Only a non-null reply with MNS code 0 counts as success. A null reply
                    // reports -1, and any other reply reports its own code, both with an empty
                    // message.
                    if(packet!=null&&packet.getMnsCode() == 0){
                        listener.onResponse(packet);
                    }else {
                        listener.onFailed(packet==null ? -1:packet.getMnsCode(),"");
                    }
                }
            }

        });

    }

    public void sendAsyncWithTimeout(PacketData packet,SendPacketListener listener,int timeout) {
        packet.getCommand();
        System.currentTimeMillis();

        // Same flow as sendAsync, except the background send uses the caller's timeout instead of
        // the fixed one.
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object[], Integer, PacketData>() {
            @Override
            protected PacketData doInBackground(Object[]... objects) {
                return sendSyncWithTimeout(packet,timeout);

            }

            @Override
            protected void onPostExecute(PacketData result) {
                deliverResult(result);
            }

            protected void deliverResult(PacketData packet) {
                if(listener!=null){
                    if(packet!=null&&packet.getMnsCode() == 0){
                        listener.onResponse(packet);
                    }else {
                        listener.onFailed(packet==null ? -1:packet.getMnsCode(),"");
                    }
                }
            }

        });

    }

    public PacketData sendSyncWithTimeout(PacketData packet,int timeout) {
        // Passes the caller's timeout straight to MiLinkClientIpc with no default or bounds check.
        return MiLinkClientIpc.sendSync(packet, timeout);
    }

    public PacketData sendSync(PacketData packet) {
        packet.getCommand();
        System.currentTimeMillis();
        // The timeout is fixed at 10 * 1000, which is also what sendAsync uses.
        return MiLinkClientIpc.sendSync(packet, 10 * 1000);
    }
}
