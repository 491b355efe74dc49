/*
 * Gives every MessageCallbacks.MessageListener callback an empty body, so a class can extend it
 * and override only the events it cares about instead of implementing the whole interface. No
 * method here keeps state, calls another or returns anything, so any event a subclass does not
 * override is simply dropped.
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
 * Because this class is concrete, it must override each interface method; a method added to
 * MessageListener stops this class compiling until a matching empty override is added here.
 */
public class DefaultMessageListener implements MessageCallbacks.MessageListener {

    @Override
    public void onStartLoading() {
    }

    @Override
    public void onLoadFinished() {
    }

    @Override
    public void onRefreshStart() {
    }

    @Override
    public void onRefreshFinished() {
    }

    @Override
    public void onClearAll() {
    }

    @Override
    public void onDataChanged() {
    }

    @Override
    public void onConversationRemoved(long target) {
    }

    /**
     * The send result is ignored here; a subclass that needs it must override this method.
     */
    @Override
    public void onMessageSent(long messageId, boolean successed, int state, long targetId) {
    }

    @Override
    public void onUserBuddyLoaded(UserCache userCache, MUserBuddy userBuddy) {
    }

    @Override
    public void onMessageAdded(ChatMessage message) {
    }

    @Override
    public void onMessageExtraUpdated(ChatMessage message, AtMsg atMsg) {
    }

    @Override
    public void onGroupInfoUpdated(GroupInfo groupInfo) {
    }

    @Override
    public void onGroupMemberChanged(GroupInfo groupInfo, int count, int limit) {
    }

    @Override
    public void onGiftSent(Gift gift, int giftCount) {
    }

    @Override
    public void onMessagesAdded(List<ChatMessage> messages) {
    }

    @Override
    public void onMessagesInserted(List<ChatMessage> messages, int conversationType) {
    }

    @Override
    public void onMessagesLoaded(List<ChatMessage> messages, int lastFetchedCount, boolean hasMore) {
    }

    @Override
    public void onMessagesRangeLoaded(List<ChatMessage> messages, long messageIndex, int conversationType) {
    }

    /**
     * The signature must match the interface exactly, including conversationType as long, which
     * differs from the int used by onMessagesInserted and onMessagesRangeLoaded.
     */
    @Override
    public void onMessagesPageLoaded(List<ChatMessage> messages, long pageColumn, int lastFetchedCount, boolean hasMore, long conversationType, long add) {
    }

    @Override
    public void onMessagesRefreshed(List<ChatMessage> refreshMessages, boolean unread) {
    }

    @Override
    public void onStatusChanged(boolean multiSelectionMode, int selectedCount) {
    }

    @Override
    public void onTargetChanged(boolean allSelected, long targetId) {
    }

    /**
     * The lists are typed ArrayList as in the interface, so an override must keep ArrayList
     * parameters or it will not override.
     */
    @Override
    public void onSelectionChanged(boolean addOrDel, ArrayList<Long> selected, ArrayList<Long> removed, int targetId) {
    }

    @Override
    public void onMessageRead(long messageId) {
    }

    @Override
    public void onMessageRemoved(ChatMessage message) {
    }

    @Override
    public void onMessagesRemoved(List<ChatMessage> messages) {
    }

    @Override
    public void onMessageUpdated(ChatMessage message) {
    }

    @Override
    public void onMessagesUpdated(List<ChatMessage> messages) {
    }

    @Override
    public void onTabSelected(int position) {
    }

    @Override
    public void onPageChanged(int position) {
    }

    /**
     * Last of the no-op handlers; calling super from an override adds nothing.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
    }
}
