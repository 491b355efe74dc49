package com.cyvabex.im.main.callback;

import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.group.bean.GroupInfo;

/**
 * Description: 聊天相关的回调类集合
 */
public interface ChatCallbacks {

    /**
     * 会话通用的回调接口
     */
    interface ConversationCallback {

        /**
         * 会话改变时回调该接口
         *
         * @param conversation 数据源
         */
        void onConversationChanged(boolean success, GroupInfo groupInfo, ChatConversation conversation);

        /**
         * 刷新数据的时候回调该接口
         */
        void onRefresh();
    }
}
