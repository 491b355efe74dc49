/*
 * Renders a friend-request card in the chat list. bindMessage sets the time header and the unread
 * marker, then picks one of two states: if the current account sent the message, it shows only a
 * "request sent" tip; otherwise it shows a card built from the UserInfo stored as the message's
 * extra. showRequestSent and bindCard each show one of the tip and the card and hide the other, so
 * a recycled holder never shows both.
 */
package com.cyvabex.im.chat.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.UserInfo;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.AppUtils;

public class AskFriendCardHolder extends MessageViewHolder {

    private MLDraweeView userIcon;
    private TextView nameText;
    private TextView messageText;
    private TextView sentTipText;
    private TextView shareText;
    private View dividerView;
    private View cardLayout;

    public AskFriendCardHolder(Context context, LayoutInflater inflater, ViewGroup parent, MessageChatAdapter adapter) {
        super(R.layout.holder_ask_friend_card, context, inflater, parent, adapter);
    }

    @Override
    public void initViews() {
        userIcon = itemView.findViewById(R.id.user_icon);
        timeTxt = itemView.findViewById(R.id.time_txt);
        unreadTipTxt = itemView.findViewById(R.id.unread_tip_txt);
        messageText = itemView.findViewById(R.id.msg_txt);
        nameText = itemView.findViewById(R.id.name_txt);
        shareText = itemView.findViewById(R.id.share_txt);
        dividerView = itemView.findViewById(R.id.line);
        cardLayout = itemView.findViewById(R.id.card_layout);
        sentTipText = itemView.findViewById(R.id.my_send_txt);
    }

    public void showRequestSent() {
        sentTipText.setVisibility(View.VISIBLE);
        cardLayout.setVisibility(View.GONE);
        sentTipText.setText(R.string.add_contact_request_was_sent);
    }

    public void bindCard(final UserInfo userInfo, String msgTip) {
        // A null user returns before any view is touched; bindMessage also skips null extras
        // before calling here.
        if(userInfo == null) {
            return;
        }
        cardLayout.setVisibility(View.VISIBLE);
        sentTipText.setVisibility(View.GONE);
        String defaultMsg = AppEnv.getAppContext().getResources().getString(R.string.this_person_wants_to_add_you);
        messageText.setText(defaultMsg);
        FrescoUtils.loadUrl(userInfo.avatar, userIcon);
        // The display name is the first and last name joined, or empty, and is drawn with sticker
        // support.
        StickerTextHelper.setStickerText(nameText, AppUtils.joinNamesOrEmpty(userInfo.firstName, userInfo.lastName));

        // share user card
        shareText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping share asks the adapter to send a user card; the listener is replaced on
                // every bind.
                if(adapter != null) {
                    adapter.sendUserCard(true);
                }
            }
        });
    }

    @Override
    public void bindMessage(ChatMessage msg, int position) {
        ChatMessage prevItem = adapter.getItem(position - 1);
        // With no previous item, 0 is passed to setTimeText as the previous timestamp.
        long prevTime = prevItem != null ? prevItem.getTimestamp() : 0;
        setTimeText(msg, position, prevTime);
        // The unread tip marks the message whose sequence equals the adapter's reply target; a
        // target of 0 marks no message.
        if(adapter.replyTargetId != 0 && msg.getSequence() == adapter.replyTargetId) {
            unreadTipTxt.setVisibility(View.VISIBLE);
        } else {
            unreadTipTxt.setVisibility(View.GONE);
        }
        // The sender id is compared with the logged-in account's uuid to choose between the sent
        // tip and the card.
        if(msg.getSenderId() == AccountManager3.getInstance().getUuid()) {
            showRequestSent();
        } else {
            UserInfo userInfo = (UserInfo) msg.getExtra();
            if(userInfo != null) {
                bindCard(userInfo, msg.getBody());
            }
        }
    }
}
