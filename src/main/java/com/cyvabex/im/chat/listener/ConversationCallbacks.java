/*
 * Declares the callback contract through which conversation-level data and events reach a
 * listener: single updates, loaded and refreshed conversation lists, unread and badge changes, id
 * and type changes, and deletions. It holds no state or logic, and each method is only a signature
 * for an implementer to fill in.
 */
package com.cyvabex.im.chat.listener;

import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ItemList;
import com.cyvabex.im.chat.bean.ShareInfo;

import java.util.List;

/**
 * 会话级数据、事件监听
 */
public interface ConversationCallbacks {

    /**
     * Being nested, implementers refer to it as ConversationCallbacks.ConversationListener.
     */
    public interface ConversationListener {
        void onConversationUpdated(ShareInfo target, boolean isNew);
        void onConversationsLoaded(List<ChatConversation> conversations);
        void onUnreadChanged(boolean isForward, int currentUnread, long lastTime, int toastMode);
        void onConversationStateChanged(boolean isInsert, long insertOrUpdate);
        void onConversationsRefreshed(boolean isInsert, List<ChatConversation> conversations);
        void onConversationIdsChanged(boolean isForward, List<Long> add, boolean isNew);


        void onSummariesLoaded(List<ItemList.Item> itemList);
        void onBadgeChanged(boolean isForward, int currentUnread, long lastTime, int toastMode);


        void onConversationDeleted(boolean isForward, long conversationId);
        void onConversationsDeleted(boolean isForward, List<ChatConversation> delete);
        void onTypesChanged(boolean isForward, List<Integer> delete);
    }
}
