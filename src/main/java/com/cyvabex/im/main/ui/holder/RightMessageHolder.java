/*
 * Shows a sample outgoing text message drawn in the bubble style that the ChatAdapter reports as
 * selected. Time, read icon and hidden parts are fixed, and MessageBubbleBinder draws the text.
 */
package com.cyvabex.im.main.ui.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.holder.MessageBubbleBinder;
import com.cyvabex.im.chat.holder.RightTextHolder;
import com.cyvabex.im.main.app.BubbleManager;
import com.cyvabex.im.main.app.ThemeItem;
import com.cyvabex.im.main.ui.adapter.ChatAdapter;

public class RightMessageHolder extends RightTextHolder {

    private ChatAdapter adapter;

    public RightMessageHolder(Context context, LayoutInflater inflater, ViewGroup container, ChatAdapter adapter) {
        super(context, inflater, container, null, false);
        this.adapter = adapter;
    }

    @Override
    public void bindMessage(ChatMessage cMessage, int position) {
        // getSelectedChat must return a ThemeItem; the line below reads it without a null check.
        ThemeItem customTheme = adapter.getSelectedChat();
        int  bubbleResId = customTheme.bubbleResId;
        // This uses the same rule as BubblePreviewHolder: a non-zero resource is set directly, and
        // 0 is drawn by BubbleManager from themeId, here with false as the last argument.
        if(bubbleResId != 0){
            contentLayout.setBackgroundResource(bubbleResId);
        }else {
            BubbleManager.setBubbleBackground(contentLayout, false, customTheme.themeId, false );
        }
        unreadTipTxt.setVisibility(View.GONE);
        userGroup.setVisibility(View.GONE);
        if (sendTimeTxt != null) {
            sendTimeTxt.setText("18:00");
        }
        // The read icon is always shown, whatever the message's real state.
        statusImg.setImageResource(R.drawable.icons_chat_read);
        setGuideView(false, 0);
        referenceLayout.setVisibility(View.GONE);
        // Passing true and textContainer, where LeftMessageHolder passes false and null, gives
        // this message the sender-side layout.
        MessageBubbleBinder.bindTextMessage(true, textContainer, context, cMessage,
                messageText, measureText, null, null);
    }
}
