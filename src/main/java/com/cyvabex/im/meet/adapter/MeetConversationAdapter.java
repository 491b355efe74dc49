/*
 * Adapts the shared conversation list to Meet chats. Every data row uses one view type and a
 * holder that hides the group avatar and radar, shows the peer's cached Meet profile, and reads
 * its badge from MeetChatManager's unreadCounts map, keyed by target id. Selection changes go to
 * the hosting list activity, which is held weakly so the adapter does not keep it alive. Outside
 * selection mode a tap opens the Meet chat screen; inside it the base adapter's selection handling
 * runs.
 */
package com.cyvabex.im.meet.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.adapter.ConversationListAdapter;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.holder.ConversationHolder;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.meet.activity.MeetChatActivity;
import com.cyvabex.im.meet.activity.MeetConverListActivity;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.meet.user.cache.MeetUserManager;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.StringUtils;

import java.lang.ref.WeakReference;

/**
 * The conversation list of the Meet inbox: the chat list, with rows that show the peer's anonymous
 * profile and Meet unread count and open the anonymous chat.
 */
public class MeetConversationAdapter extends ConversationListAdapter {

    private WeakReference<MeetConverListActivity> activityRef;

    public MeetConversationAdapter(Context context) {
        super(context);
    }

    public void setActivity(MeetConverListActivity activity) {
        // Passing null clears the reference, so notifySelectionChanged does nothing afterwards.
        activityRef = activity == null ? null : new WeakReference<>(activity);
    }

    @Override
    public void notifySelectionChanged() {
        // Covers both an activity that was never set and one already garbage collected; either way
        // the callback is skipped.
        MeetConverListActivity activity = activityRef != null ? activityRef.get() : null;
        if (activity != null) {
            activity.onSelectionChanged(selectedItems.values());
        }
    }

    /**
     * Drops the one selected conversation from the list; returns whether it had unread messages.
     */
    public boolean deleteSingleSelected() {
        ChatConversation selected = takeSelected();
        // When takeSelected gives null, nothing is removed and the result is false.
        if (selected == null) {
            return false;
        }
        removeConversation(selected.getConversationType(), selected.getTargetId());
        // Read from MeetChatManager's map, which this method does not clear; a missing entry
        // counts as no unread messages.
        Integer unread = MeetChatManager.getInstance().unreadCounts.get(selected.getTargetId());
        return unread != null && unread > 0;
    }

    public void removeConversation(int convType, long targetId) {
        int index = indexOfConversationById(convType, targetId);
        // A negative index means the conversation is not in the list, so the call is a no-op.
        if (index >= 0) {
            removeItem(index);
        }
    }

    @Override
    protected int getDataViewType(int position) {
        // Every data row reports the same type, and createDataViewHolder ignores the type and
        // always builds a MeetConversationHolder.
        return 101;
    }

    @Override
    public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        return new MeetConversationHolder(context, inflater, parent, this);
    }

    static class MeetConversationHolder extends ConversationHolder {

        MeetConversationHolder(Context context, LayoutInflater inflater, ViewGroup parent, ConversationListAdapter adapter) {
            super(context, inflater, parent, adapter);
        }

        @Override
        public void initViews() {
            super.initViews();
            // Hidden after super.initViews so the base setup cannot show them again.
            groupAvatar.setVisibility(View.GONE);
            radarView.setVisibility(View.GONE);
        }

        @Override
        public void bindConversation(final ChatConversation conversation, final int position) {
            super.bindConversation(conversation, position);
            MUserBuddy buddy = MeetUserManager.getInstance().getCachedBuddy(conversation.getTargetId());
            // The target id on the name view marks which chat this recycled row shows now; the
            // async callback below compares against it.
            nameTxt.setTag(conversation.getTargetId());
            if (buddy == null) {
                // the profile is fetched once; the row binds again if it still shows this chat
                MeetUserManager.getInstance().fetchBuddyAsync(conversation.getTargetId(), conversation.getTargetId(), (loaded, tag) -> {
                    // If the row was rebound to another chat while the profile loaded, the tag
                    // differs and the result is dropped; a null profile also leaves the row as
                    // bound.
                    if (loaded != null && Long.valueOf(tag).equals(nameTxt.getTag())) {
                        bindConversation(conversation, position);
                    }
                });
            }
            // Without a cached profile the row falls back to the conversation's own name and head
            // image.
            String name = buddy != null ? buddy.getNickname() : conversation.getSourceName();
            String avatarUrl = buddy != null ? buddy.getAvatar() : conversation.getHeadImage();
            StickerTextHelper.setStickerSpannable(nameTxt, StringUtils.emptyIfNull(name));
            if (TextUtils.isEmpty(avatarUrl)) {
                // Gender 2 picks the female placeholder; any other value, or no profile at all,
                // picks the male one.
                int res = buddy != null && buddy.getGender() == 2 ? R.drawable.m_avatar_female : R.drawable.m_avatar_male;
                avatar.setImageResource(res);
            } else {
                FrescoUtils.loadUrl(avatarUrl, avatar);
            }
            Integer unread = MeetChatManager.getInstance().unreadCounts.get(conversation.getTargetId());
            if (unread != null && unread > 0) {
                // Counts above 99 are capped: 150 shows "99+", 7 shows "7".
                unreadTxt.setText(unread > 99 ? "99+" : String.valueOf(unread));
                unreadTxt.setVisibility(View.VISIBLE);
            } else {
                unreadTxt.setVisibility(View.GONE);
            }
        }

        @Override
        public void onItemClick(ChatConversation conversation, int position) {
            if (adapter.selectionMode) {
                super.onItemClick(conversation, position);
            } else {
                MeetChatActivity.start(context, conversation);
            }
        }
    }
}
