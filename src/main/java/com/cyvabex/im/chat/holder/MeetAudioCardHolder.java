/*
 * Shows an audio message as a meet bottle card. bindMessage sets the time header from the previous
 * item's timestamp and the reply tip, then copies the AudioMsg fields into a new MeetBean for the
 * BottleView.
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
import com.cyvabex.im.chat.extra.AudioMsg;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.meet.bean.MeetBean;
import com.cyvabex.im.meet.user.ui.view.BottleView;

public class MeetAudioCardHolder extends MessageViewHolder {

    private BottleView bottleView;
    private TextView messageText;

    public MeetAudioCardHolder(Context context, LayoutInflater layoutInflater,
            ViewGroup parent,
            MessageChatAdapter adapter) {
        super(R.layout.holder_meet_audio_card, context, layoutInflater, parent, adapter);
    }

    @Override
    public void initViews() {
        // super.initViews is not called, so only these four views are looked up; bindMessage also
        // skips super.bindMessage and sets the time and tip itself.
        timeTxt = itemView.findViewById(R.id.time_txt);
        unreadTipTxt = itemView.findViewById(R.id.unread_tip_txt);
        messageText = itemView.findViewById(R.id.msg_txt);
        bottleView = itemView.findViewById(R.id.bottle);
    }

    @Override
    public void bindMessage(ChatMessage msg, int position) {
        //检查上一条消息, 是否需要同时显示时间
        ChatMessage lastM = adapter.getItem(position - 1);

        // When the adapter has no item before this one, 0 is passed as the previous timestamp.
        setTimeText(msg, position, lastM == null ? 0 : lastM.getTimestamp());

        // A replyTargetId of 0 means there is no target, so the tip stays hidden on every row.
        if (adapter.replyTargetId != 0 && msg.getSequence() == adapter.replyTargetId) {
            unreadTipTxt.setVisibility(View.VISIBLE);
        } else {
            unreadTipTxt.setVisibility(View.GONE);
        }

        ExtMessage ext = msg.getExtra();
        // An extra that is not an AudioMsg leaves bottleView showing whatever it was last bound
        // to.
        if (ext != null && ext instanceof AudioMsg) {
            AudioMsg audioMsg = (AudioMsg) ext;
            MeetBean meetBean = new MeetBean();
            meetBean.duration = audioMsg.duration;
            meetBean.md5 = audioMsg.md5;
            meetBean.url = audioMsg.url;
            // The size is narrowed with an int cast when it is copied into the bean.
            meetBean.size = (int) audioMsg.size;
            bottleView.bind(meetBean, false, true);
        }
    }

}
