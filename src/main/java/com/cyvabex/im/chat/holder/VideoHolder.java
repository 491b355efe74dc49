/*
 * Renders a video message bubble. initViews finds the thumbnail, duration, size, play icon,
 * progress ring, send icon and lock overlay views. bindMessage sets up the lock overlay, the send
 * icon and the bubble background, then hands the video content to
 * MessageBubbleBinder.bindVideoMessage. onRecycle repeats that binder call for the bound data,
 * hideBadges reloads the cover thumbnail unless the image is tagged "big", and hideTopStatus
 * blanks the image. The send icon opens a discover-send screen built from the message, or in
 * multi-select mode passes the tap to handleItemClick.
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
import com.cyvabex.im.chat.views.RoundProgressBar;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.live.ui.square.DiscoverSendActivity;
import com.cyvabex.im.main.app.BubbleManager;
import com.cyvabex.im.util.AppUtils;

public class VideoHolder extends MessageViewHolder {

    private MLDraweeView pictureView;

    private TextView durationText, sizeText;

    private View sendIcon;

    private ViewGroup contentLayout, outerLayout, downLayout;

    private ImageView playIcon;

    private RoundProgressBar progressBar;

    public VideoHolder(Context context, LayoutInflater layoutInflater, ViewGroup parent, MessageChatAdapter adapter) {
        super(R.layout.holder_right_video, context, layoutInflater, parent, adapter);
    }

    @Override
    public void initViews() {
        super.initViews();
        pictureView = itemView.findViewById(R.id.pic_img);
        durationText = itemView.findViewById(R.id.duration_time);
        sizeText = itemView.findViewById(R.id.video_size);
        sendIcon = itemView.findViewById(R.id.send_icon);
        ImageView imageView = itemView.findViewById(R.id.msg_status);
        contentLayout = itemView.findViewById(R.id.content_layout);
        outerLayout = itemView.findViewById(R.id.outer_layout);
        downLayout = itemView.findViewById(R.id.down_layout);
        playIcon = itemView.findViewById(R.id.play_icon);
        progressBar = itemView.findViewById(R.id.roundProgress);
        progressBar.setTextDisplay(false);
        setStatusImage(imageView);
        // Long clicks are enabled here, but the listener itself is attached at the end of
        // bindMessage.
        pictureView.setLongClickable(true);
        pictureView.setFocusable(true);
        lockContainer = itemView.findViewById(R.id.strach_layout);
        lockBlurView = itemView.findViewById(R.id.lock_blur);
    }

    @Override
    public void bindMessage(ChatMessage message, int position) {
        super.bindMessage(message, position);

        // 加锁消息处理
        if (message.getMsgLockType() > 0) {
            lockContainer.setVisibility(View.VISIBLE);
            lockBlurView.reset();
            lockContainer.setAlpha(1);
            lockIcon.setImageResource(R.drawable.lock_msg_icon);
            lockIcon.setOnClickListener(lockToggleListener);
            lockBlurView.setmOnclickListener(unlockClickListener);
            lockBlurView.setSpreadListener(lockListener);
            lockIcon.setOnLongClickListener(longClickListener);
            lockBlurView.bindExtraMessage(message);
        } else {
            lockContainer.setVisibility(View.GONE);
        }

        // All three conditions must hold: the adapter allows mentioning everyone, the sequence is
        // positive and readState is 0. For example, a sequence of 0 hides the icon whatever
        // readState is.
        if (adapter.canMentionAll() && message.getSequence() > 0 && message.readState == 0) {
            sendIcon.setVisibility(View.VISIBLE);
            sendIcon.setOnClickListener(actionListener);
        } else {
            sendIcon.setVisibility(View.GONE);
        }

        int backgroundRid = MessageBubbleBinder.getBubbleBackground(false, message.getThemeStyle());
        if (backgroundRid != 0) {
            outerLayout.setBackgroundResource(backgroundRid);
        } else {
            BubbleManager.setBubbleBackground(outerLayout,false, message.getThemeStyle());
        }
        // The same binder call, with showNewMessageTip and clickListener, runs again in onRecycle.
        MessageBubbleBinder.bindVideoMessage(context, message, durationText, sizeText, pictureView, contentLayout, downLayout, playIcon, adapter.showNewMessageTip, progressBar, adapter, clickListener);
        updateStatusIcon(message);
        timeTxt.setTag(null);
        pictureView.setOnLongClickListener(longClickListener);
    }

    @Override
    public void onRecycle() {
        // With no bound message there is nothing to rebind; otherwise the views are refreshed from
        // data exactly as in bindMessage.
        if (data == null) {
            return;
        }
        MessageBubbleBinder.bindVideoMessage(context, data, durationText, sizeText, pictureView, contentLayout, downLayout, playIcon, adapter.showNewMessageTip, progressBar, adapter, clickListener);
    }

    @Override
    public void onScrollOffset(int start, int end) {
        if (data != null && data.getThemeStyle() >= start && data.getThemeStyle() <= end) {
            int backgroundRid = MessageBubbleBinder.getBubbleBackground(false, data.getThemeStyle());
            if (backgroundRid == 0) {
                BubbleManager.setBubbleBackground(outerLayout, false, data.getThemeStyle());
            }
        }
    }

    @Override
    public void hideBadges() {
        super.hideBadges();
        // 只有大图才不用加载图片，其他情况一律需要重新加载图片
        if (data != null && (pictureView.getTag() == null || !pictureView.getTag().equals("big"))) {
            ExtMessage extInfo = data.getExtra();
            // Nothing loads when the extra is missing, is not a VideoMsg, or has a null coverUrl.
            if (extInfo != null && extInfo instanceof VideoMsg) {
                VideoMsg videoMsg = (VideoMsg) extInfo;
                if (videoMsg.coverUrl != null) {
                    // The cover URL passes through addImageSuffix with argument 1 before
                    // loadThumbnailInto draws it into pictureView for this position.
                    String url = AppUtils.addImageSuffix(videoMsg.coverUrl, 1);
                    MessageBubbleBinder.loadThumbnailInto(url, pictureView, position, timeTxt);
                }
            }
        }
    }

    @Override
    public void hideTopStatus() {
        if (pictureView != null) {
            // A null bitmap blanks the thumbnail; the cover appears again only after a later bind
            // or a hideBadges reload.
            pictureView.setImageBitmap(null);
        }
    }

    @Override
    protected void onBlurProgress(float progress) {
        // The overlay's alpha is reset to 1 only at progress 0 or 1; values in between change
        // nothing here.
        if (progress == 1 || progress == 0) {
            lockContainer.setAlpha(1);
        }
    }

    @Override
    public void onRecycled() {
        // Same guard as the card holder: no overlay or a busy one is left alone, otherwise the
        // icon shows the unlocked image and the overlay is dismissed from (0, 0).
        if (lockBlurView == null || lockBlurView.isBusy()) {
            return;
        }
        lockIcon.setImageResource(R.drawable.lock_msg_icon_unlock);
        lockBlurView.dismissFromPress(0, 0);
    }

    @Override
    protected boolean isWhiteBackground() {
        // Returns true for every video message, whatever its theme style.
        return true;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Outside multi-select mode, taps are left to the listener that bindVideoMessage was
            // given.
            if (adapter.multiSelectMode) {
                VideoHolder.super.handleItemClick(data, position);
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Returns whether handleItemLongClick consumed the press for the message bound at that
            // moment.
            return VideoHolder.super.handleItemLongClick(data, position);
        }
    };

    /**
     * 发送图标点击：多选时选中消息，否则打开 DiscoverSendActivity
     */
    protected View.OnClickListener actionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //多选状态
            if (adapter.multiSelectMode) {
                handleItemClick(data, position);
            } else {
                // The discover-send screen opens only when the context is a MessageChatActivity;
                // in any other context the tap does nothing.
                if (context instanceof MessageChatActivity) {
                    DiscoverSendActivity.start(context, ChatMessageUtils.buildDiscoverInfo(data));
                }
            }
        }
    };
}
