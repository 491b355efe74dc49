/*
 * Gives a do-nothing implementation of the conversation listener. Each of the eleven callbacks
 * here has an empty body, so no load, refresh, unread, badge, deletion or summary notification has
 * any effect.
 */
package com.cyvabex.im.chat.history;

import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ItemList;
import com.cyvabex.im.chat.bean.ShareInfo;
import com.cyvabex.im.chat.listener.ConversationCallbacks;

import java.util.List;

/**
 * An instance can be passed wherever a listener is required. A subclass can override just the
 * callbacks it needs, because none of these methods is final.
 */
public class EmptyConversationListener implements ConversationCallbacks.ConversationListener {

    @Override
    public void onConversationsLoaded(List<ChatConversation> conversations) {

    }

    @Override
    public void onConversationStateChanged(boolean isGroupChat, long peer) {

    }

    @Override
    public void onConversationsRefreshed(boolean fromDefault, List<ChatConversation> conversations) {

    }

    @Override
    public void onConversationUpdated(ShareInfo shareInfo, boolean forceUpdateUI) {

    }

    @Override
    public void onUnreadChanged(boolean notify, int unreadCount, long newerMsgId, int msgFrom) {

    }

    @Override
    public void onBadgeChanged(boolean notify, int badgeTotal, long newerMsgId, int msgFrom) {

    }

    @Override
    public void onConversationIdsChanged(boolean notify, List<Long> ids, boolean deleteConfirmed) {

    }

    @Override
    public void onTypesChanged(boolean fromSender, List<Integer> types) {

    }

    @Override
    public void onConversationDeleted(boolean isGroup, long peer) {

    }

    @Override
    public void onConversationsDeleted(boolean isGroup, List<ChatConversation> conversations) {

    }

    @Override
    public void onSummariesLoaded(List<ItemList.Item> summaries) {

    }
}
