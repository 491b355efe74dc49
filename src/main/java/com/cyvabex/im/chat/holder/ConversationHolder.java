/*
 * Binds one conversation-list row from a ChatConversation and routes its taps: bindItem wires the
 * click handlers and then bindConversation fills the preview, time, mute icon and unread badge.
 * The badge count comes from the shared ChatManager maps keyed by conversation type and target id.
 * Taps go through the ConversationListAdapter, whose selectionMode flag decides between opening
 * the chat and toggling selection. Subclasses add their own name and avatar binding, and
 * updateConversationNames lets them write changed values back to the stored record off the main
 * thread.
 */
package com.cyvabex.im.chat.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseViewHolder;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.adapter.ConversationListAdapter;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.chat.views.LiveRadarView;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DateFormatUtils;

/**
 * A row of the conversation list: the last message, its time and the unread badge. Subclasses
 * bind the name and avatar of a user (ConversationViewHolder) or a group (GroupConversationHolder).
 */
public abstract class ConversationHolder extends BaseViewHolder<ChatConversation> {

    /**
     * Shared with every row of the list; its selection state decides what a tap or long press
     * does.
     */
    protected ConversationListAdapter adapter;

    protected MLDraweeView avatar;
    protected MLDraweeView groupAvatar;
    protected TextView nameTxt;
    protected View msgLayout;
    protected LiveRadarView radarView;
    protected TextView messageTxt;
    protected TextView timeTxt;
    protected TextView unreadTxt;
    protected View muteIcon;

    public ConversationHolder(Context context, LayoutInflater inflater, ViewGroup parent, ConversationListAdapter adapter) {
        super(R.layout.conversation_list_item, context, inflater, parent);
        this.adapter = adapter;
    }

    @Override
    public void initViews() {
        avatar = itemView.findViewById(R.id.conversation_avatar);
        groupAvatar = itemView.findViewById(R.id.conversation_group_avatar);
        nameTxt = itemView.findViewById(R.id.conversation_name);
        msgLayout = itemView.findViewById(R.id.conversation_msg_layout);
        radarView = itemView.findViewById(R.id.conversation_radar);
        messageTxt = itemView.findViewById(R.id.conversation_message);
        timeTxt = itemView.findViewById(R.id.conversation_time);
        unreadTxt = itemView.findViewById(R.id.conversation_unread);
        muteIcon = itemView.findViewById(R.id.conversation_mute);
    }

    public void bindItem(ChatConversation item, int position) {
        bindClickable(item, position);
        bindLongClickable(item, position);
        bindData(item, position);
    }

    @Override
    public void bindData(ChatConversation conversation, int position) {
        bindConversation(conversation, position);
    }

    /** The parts common to every row. */
    public void bindConversation(ChatConversation conversation, int position) {
        this.data = conversation;
        this.position = position;
        messageTxt.setText(ChatMessageUtils.getMessagePreview(conversation.getMessage()));
        // A timestamp of zero or less leaves the time blank instead of formatting it.
        timeTxt.setText(conversation.getMsgTimestamp() > 0 ? DateFormatUtils.formatTime(conversation.getMsgTimestamp()) : "");
        muteIcon.setVisibility(conversation.getNotifyMode() == 1 ? View.VISIBLE : View.GONE);
        BuddyPair pair = new BuddyPair(conversation.getConversationType(), conversation.getTargetId());
        // Muted conversations (notify mode 1, the same test that shows the mute icon) read their
        // count from lastUnreadCounts, all others from unreadCounts. A pair missing from the map
        // gives null, which is handled as no unread messages.
        Integer unread = conversation.getNotifyMode() == 1 ? ChatManager.getInstance().lastUnreadCounts.get(pair)
                : ChatManager.getInstance().unreadCounts.get(pair);
        if (unread != null && unread > 0) {
            // Counts above 99 are capped in the text: 150 shows as "99+", 42 shows as "42".
            unreadTxt.setText(unread > 99 ? "99+" : String.valueOf(unread));
            unreadTxt.setVisibility(View.VISIBLE);
        } else {
            // With no unread messages the badge still shows, empty, when the sort weight is 1, and
            // is hidden otherwise. The text is cleared so a recycled row keeps no old count.
            unreadTxt.setVisibility(conversation.getSortWeight() == 1 ? View.VISIBLE : View.GONE);
            unreadTxt.setText("");
        }
    }

    /** Opens the chat, or in selection mode selects the row. */
    @Override
    public void onItemClick(ChatConversation conversation, int position) {
        // In selection mode the tap toggles this row and redraws it through its current adapter
        // position; outside selection mode the chat opens instead.
        if (adapter.selectionMode) {
            adapter.toggleSelection(position, conversation);
            adapter.notifyItemChanged(getAdapterPosition());
        } else {
            MessageChatActivity.startChatFromConversation(context, conversation);
        }
    }

    /** Starts selection mode with this row selected. */
    @Override
    public boolean onItemLongClick(ChatConversation conversation, int position) {
        // When selection is already on, the long press is reported as not handled, so selection
        // mode is not started again.
        if (adapter.selectionMode) {
            return false;
        }
        adapter.setSelectionMode(true, position, conversation);
        return true;
    }

    /** Hides the unread badge, while the list is in selection mode. */
    public void hideBadges() {
        unreadTxt.setVisibility(View.GONE);
    }

    public void hideTopStatus() {
        itemView.setSelected(false);
    }

    /** Stores a name or avatar that differs from the conversation record. */
    protected void updateConversationNames(final ChatConversation conversation, String name, String avatarUrl) {
        // The in-memory record changes first so the row can use it at once; the database write
        // then runs on the background executor, so its completion is not ordered with later binds.
        conversation.setSourceName(name);
        conversation.setHeadImage(avatarUrl);
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                ChatStore.getInstance().updateConversation(conversation);
            }
        });
    }
}
