/*
 * Moves incoming MiLink packet lists onto a background handler thread and hands each packet to a
 * single PacketListener, which MiLinkClientAdapter sets to ChatManager. dispatchPackets queues a
 * message with what 2, and handleMessage2 unpacks it and calls the listener for each packet in
 * list order.
 */
package com.cyvabex.im.milink;

import android.os.Message;

import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.library.thread.BackgroundHandler;
import com.cyvabex.im.library.log.FriendiumLog;

import java.util.List;

public class PacketDispatcher extends BackgroundHandler {
    private static final String TAG = "c";

    private static PacketDispatcher instance = new PacketDispatcher();

    private PacketDispatcher() {
        // The handler thread gets urgent-audio priority, one of Android's highest thread
        // priorities, so received packets are handled ahead of ordinary background work.
        super(TAG, android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    }

    public static synchronized PacketDispatcher getInstance() {
        // If the handler's thread has died, it is quit and a fresh dispatcher replaces it. The new
        // instance has no listener until setListener is called on it.
        if (!instance.getThread().isAlive()) {
            instance.quitThread();
            instance = new PacketDispatcher();
        }
        return instance;
    }

    public interface PacketListener {

        boolean onPacket(PacketData packet);
    }

    private PacketListener listener;

    public void setListener(PacketListener listener) {
        // A null argument is ignored, so once a listener is set it cannot be cleared.
        if (listener != null) {
            this.listener = listener;
        }
    }

    private void dispatchPacket(PacketData packet) {
        if (listener != null) {
            // The boolean returned by onPacket is not used.
            listener.onPacket(packet);
        }
    }

    @Override
    protected void handleMessage2(Message msg) {
        int what = msg.what;
        switch (what) {
            case 2:
                List<PacketData> list = (List<PacketData>) msg.obj;
                for (PacketData packet : list) {
                    dispatchPacket(packet);
                }
                break;
        }
    }


    public void dispatchPackets(List<PacketData> packets) {
        if (packets == null) {
            FriendiumLog.verbose(TAG + " processReceivePacket dataList is null");
            return;
        }
        FriendiumLog.verbose(TAG + "  dataList.size=" + packets.size());
        Message msg = newMessage();
        msg.what = 2;
        // The caller's list itself goes to the handler thread, so it must not be changed after
        // this call.
        msg.obj = packets;
        sendMessage(msg);
    }
}
