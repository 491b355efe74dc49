/*
 * Binds a left-side video message into a chat row. initViews looks up the views once, and
 * bindMessage then sets up each message in order: the lock overlay, the conditional send icon, the
 * bubble background, and finally the thumbnail, size, duration and play state through
 * MessageBubbleBinder.bindVideoMessage. refreshBinding, refreshThumbnail and onScrollOffset later
 * redraw parts of the row from the message kept in data by the base class. The click listeners
 * send taps and long presses back to the base handlers, with the send icon also able to open
 * DiscoverSendActivity.
 */
package com.cyvabex.im.chat.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.live.ui.square.DiscoverSendActivity;
import com.cyvabex.im.main.app.BubbleManager;
import com.cyvabex.im.util.AppUtils;

public class LeftVideoHolder extends MessageViewHolder {

    /**
     * outerLayout carries the bubble background, which both bindMessage and onScrollOffset paint.
     */
    private ViewGroup outerLayout;
    private ViewGroup downLayout;
    private ViewGroup contentLayout;

    private View sendIcon;
    private ImageView playIcon;
    private MLDraweeView picView;
    private TextView durationText;
    private TextView sizeText;

    public LeftVideoHolder(Context context, LayoutInflater layoutInflater, ViewGroup parent,
            MessageChatAdapter adapter) {
        super(R.layout.holder_left_video, context, layoutInflater, parent, adapter);
    }

    @Override
    public void initViews() {
        super.initViews();
        picView = itemView.findViewById(R.id.pic_img);
        durationText = itemView.findViewById(R.id.duration_time);
        sendIcon = itemView.findViewById(R.id.send_icon);
        sizeText = itemView.findViewById(R.id.video_size);
        contentLayout = itemView.findViewById(R.id.content_layout);
        outerLayout = itemView.findViewById(R.id.outer_layout);
        downLayout = itemView.findViewById(R.id.down_layout);
        playIcon = itemView.findViewById(R.id.play_icon);

        // picView is made long-clickable so that the contentLongClickListener attached in
        // bindMessage can fire on it.
        picView.setLongClickable(true);
        picView.setFocusable(true);
        // lockContainer and lockBlurView are base-class fields filled in here; bindMessage,
        // onBlurProgress and onRecycled all depend on them being found.
        lockContainer = itemView.findViewById(R.id.strach_layout);
        lockBlurView = itemView.findViewById(R.id.lock_blur);
    }

    @Override
    public void bindMessage(ChatMessage msg, int position) {
        super.bindMessage(msg, position);

        // A lock type above 0 resets the blur and shows the overlay at full alpha with fresh
        // listeners; any other value hides the overlay, so a reused row keeps no lock from its
        // previous message.
        if (msg.getMsgLockType() > 0) {
            lockContainer.setVisibility(View.VISIBLE);
            lockBlurView.reset();
            lockContainer.setAlpha(1.0f);
            lockIcon.setImageResource(R.drawable.lock_msg_icon);
            lockIcon.setOnClickListener(lockToggleListener);
            lockBlurView.setmOnclickListener(unlockClickListener);
            lockBlurView.setSpreadListener(lockListener);
            lockIcon.setOnLongClickListener(contentLongClickListener);
            lockBlurView.bindExtraMessage(msg);
        } else {
            lockContainer.setVisibility(View.GONE);
        }

        // 满足条件时显示发送视频的图标
        if (adapter.canMentionAll() && msg.getSequence() > 0 && msg.readState == 0) {
            sendIcon.setVisibility(View.VISIBLE);
            sendIcon.setOnClickListener(sendClickListener);
        } else {
            sendIcon.setVisibility(View.GONE);
        }

        // A nonzero resource id is applied directly; 0 means there is no resource for this style,
        // so BubbleManager paints outerLayout instead.
        int bgRes = MessageBubbleBinder.getBubbleBackground(true, msg.getThemeStyle());
        if (bgRes != 0) {
            outerLayout.setBackgroundResource(bgRes);
        } else {
            BubbleManager.setBubbleBackground(outerLayout, true, msg.getThemeStyle());
        }

        // Clears any tag that timeTxt carried from the row's previous message; timeTxt is also
        // passed to loadThumbnailInto in refreshThumbnail.
        timeTxt.setTag(null);
        picView.setOnLongClickListener(contentLongClickListener);
        // 绑定视频消息
        MessageBubbleBinder.bindVideoMessage(context, msg, durationText, sizeText, picView,
                contentLayout, downLayout, playIcon, adapter.showNewMessageTip, null, adapter,
                contentClickListener);
    }

    @Override
    public void refreshBinding() {
        // Repeats only the video part of bindMessage for the stored message; with nothing bound,
        // there is nothing to redraw.
        if (data == null) {
            return;
        }
        // 绑定视频消息
        MessageBubbleBinder.bindVideoMessage(context, data, durationText, sizeText, picView,
                contentLayout, downLayout, playIcon, adapter.showNewMessageTip, null, adapter,
                contentClickListener);
    }

    @Override
    public void onScrollOffset(int min, int max) {
        if (data == null) {
            return;
        }

        // Only rows whose theme style lies within min..max inclusive are repainted, and only
        // through BubbleManager when there is no static resource. For example, with min 2 and max
        // 5, style 3 with bgRes 0 is repainted and style 6 is not.
        if (data.getThemeStyle() >= min && data.getThemeStyle() <= max) {
            final int bgRes = MessageBubbleBinder.getBubbleBackground(true, data.getThemeStyle());
            if (bgRes == 0) {
                BubbleManager.setBubbleBackground(outerLayout, true, data.getThemeStyle());
            }
        }
    }

    @Override
    public void refreshThumbnail() {
        super.refreshThumbnail();

        // A tag of "big" on picView skips the load, so an image already marked that way is not
        // replaced by the smaller cover; a null tag always proceeds.
        if (data != null && (picView.getTag() == null || !picView.getTag().equals("big"))) {
            //获取略缩图
            ExtMessage ext = data.getExtra();
            if (ext != null && ext instanceof VideoMsg) {
                VideoMsg video = (VideoMsg) ext;
                if (video.coverUrl != null) {
                    String url = AppUtils.addImageSuffix(video.coverUrl, 1);
                    MessageBubbleBinder.loadThumbnailInto(url, picView, position, timeTxt);
                }
            }
        }
    }

    @Override
    public void clearPicture() {
        if (picView != null) {
            picView.setImageBitmap(null);
        }
    }

    @Override
    protected void onBlurProgress(float p) {
        // Only the end values change the container alpha: p of 1 shows it fully, p of 0 hides it,
        // and values in between leave it as it was.
        if (p == 1 || p == 0) {
            lockContainer.setAlpha(p);
        }

    }

    @Override
    public void onRecycled() {
        // Skipped while the blur view reports busy; otherwise the lock icon switches to the
        // unlocked drawable and the blur is dismissed as if pressed at 0,0.
        if (lockBlurView != null && !lockBlurView.isBusy()) {
            lockIcon.setImageResource(R.drawable.lock_msg_icon_unlock);
            lockBlurView.dismissFromPress(0, 0);
        }
    }

    @Override
    protected boolean isWhiteBackground() {
        return true;
    }

    private View.OnClickListener contentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Outside multi-select mode, a tap on the content does nothing here.
            if (adapter.multiSelectMode) {
                LeftVideoHolder.super.handleItemClick(data, position);
            }
        }
    };

    private View.OnLongClickListener contentLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return LeftVideoHolder.super.handleItemLongClick(data, position);
        }
    };

    protected View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adapter.multiSelectMode) {
                handleItemClick(data, position);
            } else if (context instanceof MessageChatActivity) {
                DiscoverSendActivity.start(context, ChatMessageUtils.buildDiscoverInfo(data));
            }
        }
    };

}
