/*
 * Declares the callback contract for message-level data and events: loading and refresh phases,
 * single and batch add, insert, load, update and removal of ChatMessage items, multi-selection
 * state, read marks, and tab, page and visibility changes. It is pure signatures;
 * DefaultMessageListener supplies empty bodies for all of them so listeners can override
 * selectively.
 */
package com.cyvabex.im.chat.listener;

import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.AtMsg;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.pay.ui.gift.bean.Gift;
import com.cyvabex.im.meet.user.bean.MUserBuddy;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息级数据、事件监听
 */
public interface MessageCallbacks {

    /**
     * Any method added here must also be added to DefaultMessageListener, or that concrete class
     * stops compiling.
     */
    public interface MessageListener {
        void onStartLoading();
        void onLoadFinished();
        void onRefreshStart();
        void onRefreshFinished();
        void onClearAll();


        void onDataChanged();
        void onConversationRemoved(long target);
        void onMessageSent(long messageId, boolean successed, int state, long targetId);
        void onUserBuddyLoaded(UserCache userCache, MUserBuddy userBuddy);

        void onMessageAdded(ChatMessage message);
        void onMessageExtraUpdated(ChatMessage message, AtMsg atMsg);
        void onGroupInfoUpdated(GroupInfo groupInfo);
        void onGroupMemberChanged(GroupInfo groupInfo, int count, int limit);
        void onGiftSent(Gift gift, int giftCount);


        void onMessagesAdded(List<ChatMessage> messages);
        void onMessagesInserted(List<ChatMessage> messages, int conversationType);
        void onMessagesLoaded(List<ChatMessage> messages, int lastFetchedCount, boolean hasMore);
        void onMessagesRangeLoaded(List<ChatMessage> messages, long messageIndex, int conversationType);
        /**
         * The only batch callback carrying a page column and a conversation type as long;
         * implementers must match these types exactly.
         */
        void onMessagesPageLoaded(List<ChatMessage> messages, long pageColumn, int lastFetchedCount, boolean hasMore, long conversationType, long add);
        void onMessagesRefreshed(List<ChatMessage> refreshMessages, boolean unread);


        void onStatusChanged(boolean multiSelectionMode, int selectedCount);
        void onTargetChanged(boolean allSelected, long targetId);
        /**
         * Unlike the List-based callbacks, these parameters are declared as ArrayList, so callers
         * must pass that concrete type.
         */
        void onSelectionChanged(boolean addOrDel, ArrayList<Long> selected, ArrayList<Long> removed, int targetId);


        void onMessageRead(long messageId);

        void onMessageRemoved(ChatMessage message);
        void onMessagesRemoved(List<ChatMessage> messages);
        void onMessageUpdated(ChatMessage message);
        void onMessagesUpdated(List<ChatMessage> messages);


        void onTabSelected(int position);
        void onPageChanged(int position);
        void onVisibilityChanged(boolean visible);
    }
}
