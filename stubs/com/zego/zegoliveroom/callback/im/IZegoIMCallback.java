// Stand-in for the Zego LiveRoom SDK (media engine), not served by any registry.
package com.zego.zegoliveroom.callback.im;

import com.zego.zegoliveroom.entity.ZegoBigRoomMessage;
import com.zego.zegoliveroom.entity.ZegoConversationMessage;
import com.zego.zegoliveroom.entity.ZegoRoomMessage;
import com.zego.zegoliveroom.entity.ZegoUserState;

/**
 * The ZegoLiveRoom here ignores the callback it is given, so none of these methods ever runs.
 */
public interface IZegoIMCallback {
    void onUserUpdate(ZegoUserState[] userList, int updateType);

    void onRecvConversationMessage(String roomID, String conversationID, ZegoConversationMessage message);

    void onUpdateOnlineCount(String roomID, int onlineCount);

    void onRecvRoomMessage(String roomID, ZegoRoomMessage[] messageList);

    void onRecvBigRoomMessage(String roomID, ZegoBigRoomMessage[] messageList);
}
