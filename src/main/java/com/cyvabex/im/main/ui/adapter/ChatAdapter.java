/*
 * Renders chat messages in a list view, picking a right-side or left-side message holder for each
 * row. It also keeps a selected ThemeItem behind a getter and setter, and passes itself to every
 * holder it creates.
 */
package com.cyvabex.im.main.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.cyvabex.im.base.SimpleListAdapter;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.main.app.ThemeItem;
import com.cyvabex.im.main.ui.holder.LeftMessageHolder;
import com.cyvabex.im.main.ui.holder.RightMessageHolder;

/**
 * 聊天空间Adapter
 */
public class ChatAdapter extends SimpleListAdapter<ChatMessage> {

    private ThemeItem selectedChat;

    public ThemeItem getSelectedChat() {
        return selectedChat;
    }

    public void setSelectedChat(ThemeItem selectedChat) {
        this.selectedChat = selectedChat;
    }

    public ChatAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A target id of 0 selects RightMessageHolder and any other id selects LeftMessageHolder.
        // Every call builds a new holder and view; convertView is not reused.
        if (items.get(position).getTargetId() == 0) {
            RightMessageHolder rightMessageHolder = new RightMessageHolder(context, inflater, parent, this);
            view = rightMessageHolder.itemView;
            rightMessageHolder.bindMessage(items.get(position), position);
        } else {
            LeftMessageHolder leftMessageHolder = new LeftMessageHolder(context, inflater, parent, this);
            view = leftMessageHolder.itemView;
            leftMessageHolder.bindMessage(items.get(position), position);
        }
        return view;
    }
}
