/*
 * Renders a centered system message row in the chat list. The constructor inflates the layout and
 * applies styles, initViews finds the time label, unread tip and body text, and bindMessage fills
 * them for an adapter position. The time label is set against the previous item's timestamp, and
 * the unread tip appears only on the message whose sequence equals the adapter's reply target.
 */
package com.cyvabex.im.chat.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.StringUtils;

public class SystemMsgHolder extends MessageViewHolder {

    private TextView messageText;

    public SystemMsgHolder(Context context, LayoutInflater layoutInflater, ViewGroup parent, MessageChatAdapter adapter) {
        super(R.layout.holder_center_system_msg, context, layoutInflater, parent, adapter);
        initStyles();
    }

    @Override
    public void initViews() {
        timeTxt = itemView.findViewById(R.id.time_txt);
        unreadTipTxt = itemView.findViewById(R.id.unread_tip_txt);
        messageText = itemView.findViewById(R.id.msg_txt);
    }

    @Override
    public void initStyles() {
        super.initStyles();
    }

    @Override
    public void bindMessage(ChatMessage message, int position) {
        ChatMessage prevMsg = adapter.getItem(position - 1);
        // A null previous item, such as the one asked for at position 0, leaves prevTime at 0 when
        // it is passed to setTimeText.
        long prevTime = 0;
        if (prevMsg != null) {
            prevTime = prevMsg.getTimestamp();
        }
        setTimeText(message, position, prevTime);
        // A replyTargetId of 0 counts as no target, so even a message with sequence 0 hides the
        // tip.
        if (adapter.replyTargetId != 0 && message.getSequence() == adapter.replyTargetId) {
            unreadTipTxt.setVisibility(View.VISIBLE);
        } else {
            unreadTipTxt.setVisibility(View.GONE);
        }

        StickerTextHelper.setStickerText(messageText, StringUtils.emptyIfNull(message.getBody()));
    }
}
