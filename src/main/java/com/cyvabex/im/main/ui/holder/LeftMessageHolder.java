/*
 * Shows a sample incoming text message with the fixed left bubble background, a fixed time and the
 * unread, group, guide and reference parts hidden. The text itself is drawn by
 * MessageBubbleBinder.
 */
package com.cyvabex.im.main.ui.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.holder.LeftTextHolder;
import com.cyvabex.im.chat.holder.MessageBubbleBinder;
import com.cyvabex.im.main.ui.adapter.ChatAdapter;

public class LeftMessageHolder extends LeftTextHolder {

    private ChatAdapter adapter;

    public LeftMessageHolder(Context context, LayoutInflater inflater, ViewGroup container, ChatAdapter adapter) {
        super(context, inflater, container, null, false);
        this.adapter = adapter;
    }

    @Override
    public void bindMessage(ChatMessage cMessage, int position) {
        // Unlike the right-hand holder, this background does not follow the bubble chosen in the
        // adapter.
        contentLayout.setBackgroundResource(R.drawable.chat_bg_left);
        unreadTipTxt.setVisibility(View.GONE);
        userGroup.setVisibility(View.GONE);
        if (sendTimeTxt != null) {
            sendTimeTxt.setText("18:00");
        }
        setGuideView(false, 0);
        referenceLayout.setVisibility(View.GONE);
        // The first argument is false here and true in RightMessageHolder, and this holder passes
        // no text container.
        MessageBubbleBinder.bindTextMessage(false, null, context, cMessage,
                msgText, measureText, null, null);
    }
}
