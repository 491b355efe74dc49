/*
 * Renders a sticker message row with no bubble background. bindMessage shows the lock overlay for
 * locked messages and hides the sticker and its time label behind it. Then, unless the row already
 * shows this message's sticker in large form, it resets the picture and GIF views and passes them
 * to MessageBubbleBinder.bindStickerMessage. onBlurProgress fades the sticker views by the
 * overlay's progress. Taps open the collect detail screen outside multi-select mode, and long
 * presses go to the base handler.
 */
package com.cyvabex.im.chat.holder;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.ExtStickeyMsg;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.sticker.ui.ActivityCollectDetail;
import com.cyvabex.im.util.AppUtils;

import pl.droidsonroids.gif.GifImageView;

/**
 * 表情消息
 */
public class StickerMessageHolder extends MessageViewHolder {

    private ViewGroup contentLayout;

    private MLDraweeView picImg;

    private GifImageView gifImg;

    private ViewGroup stickerTimeLayout;

    public StickerMessageHolder(Context context, LayoutInflater inflater, ViewGroup parent,
            MessageChatAdapter adapter) {
        super(R.layout.holder_right_sticker, context, inflater, parent, adapter);
    }

    @Override
    public void initViews() {
        super.initViews();
        contentLayout = itemView.findViewById(R.id.content_layout);
        // Stickers are drawn without a bubble background.
        contentLayout.setBackground(null);
        picImg = itemView.findViewById(R.id.pic_img);
        setStatusImage(itemView.findViewById(R.id.msg_status));

        contentLayout.setLongClickable(true);
        contentLayout.setFocusable(true);
        gifImg = itemView.findViewById(R.id.gif_img);
        stickerTimeLayout = itemView.findViewById(R.id.sticker_time_layout);
        lockContainer = itemView.findViewById(R.id.strach_layout);
        lockBlurView = itemView.findViewById(R.id.lock_blur);
        // The blur crops its image to fill the view, and the lock_blur_background view is handed
        // to it as its back view.
        lockBlurView.setMyScaleType(ImageView.ScaleType.CENTER_CROP);
        lockBlurView.setLockBackView(itemView.findViewById(R.id.lock_blur_background));
    }

    @Override
    public void bindMessage(ChatMessage data, int position) {
        super.bindMessage(data, position);
        if (data.getMsgLockType() > 0) {
            lockContainer.setVisibility(View.VISIBLE);
            lockBlurView.reset();
            lockContainer.setAlpha(1);

            // A locked sticker starts fully transparent, so only the overlay is seen. The unlocked
            // branch sets all three views back to 1 because the row may be reused from a locked
            // message.
            picImg.setAlpha(0);
            gifImg.setAlpha(0);
            stickerTimeLayout.setAlpha(0);

            lockIcon.setImageResource(R.drawable.lock_msg_icon);
            lockIcon.setOnClickListener(lockToggleListener);
            lockBlurView.setmOnclickListener(unlockClickListener);
            lockBlurView.setSpreadListener(lockListener);

            lockIcon.setOnLongClickListener(longClickListener);
        } else {
            picImg.setAlpha(1);
            gifImg.setAlpha(1);
            stickerTimeLayout.setAlpha(1);
            lockContainer.setVisibility(View.GONE);
        }

        updateStatusIcon(data);

        // Rebinding is skipped when the picture is tagged "big" and messageTagView holds this
        // message's chat id as a string, meaning the same sticker is already shown.
        if (picImg.getTag() != null && picImg.getTag().equals("big") && messageTagView.getTag() != null
                && messageTagView.getTag().equals(String.valueOf(data.getChatId()))) {
            return;
        }

        // 绑定内容
        contentLayout.setOnLongClickListener(longClickListener);

        contentLayout.setOnClickListener(clickListener);

        picImg.setVisibility(View.VISIBLE);
        gifImg.setImageDrawable(null);
        gifImg.setVisibility(View.GONE);
        gifImg.setTag(null);
        // This chat id tag is what the check above compares against on the next bind.
        messageTagView.setTag("" + data.getChatId());
        MessageBubbleBinder.bindStickerMessage(data, picImg, gifImg, null, messageTagView, adapter.showNewMessageTip, position);
    }

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return StickerMessageHolder.super.handleItemLongClick(data, position);
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps that AppUtils.isRepeatedAction reports as repeats are dropped before anything
            // else.
            if (AppUtils.isRepeatedAction()) {
                return;
            }
            if (adapter.multiSelectMode) {
                StickerMessageHolder.super.handleItemClick(data, position);
                return;
            }
            if (data == null) {
                return;
            }
            final ExtMessage ext = data.getExtra();
            if (ext != null && ext instanceof ExtStickeyMsg) {
                ExtStickeyMsg sticker = (ExtStickeyMsg) ext;
                if (sticker.src == 0 && sticker.stickerId > 0) {
                    // The cast requires the holder to have been built with an Activity context;
                    // any other Context throws ClassCastException.
                    ActivityCollectDetail.start((Activity) context, data);
                } else {
                    //查看详情
                    ActivityCollectDetail.start((Activity) context, data);
                }
            }
        }
    };

    @Override
    public void hideBadges() {
        super.hideBadges();
    }

    @Override
    public void hideTopStatus() {
        // Only the picture bitmap is cleared; the null check lets this run before initViews.
        if (picImg != null) {
            picImg.setImageBitmap(null);
        }
    }

    @Override
    protected void onBlurProgress(float progress) {
        // The sticker, GIF and time label take opacity 1 - progress: 0 makes them opaque, 0.25
        // gives 0.75, and 1 makes them transparent.
        picImg.setAlpha(1 - progress);
        gifImg.setAlpha(1 - progress);
        stickerTimeLayout.setAlpha(1 - progress);
    }


    @Override
    public void onRecycled() {
        // Nothing is reset while the blur view reports busy. Otherwise the lock icon shows its
        // unlocked image and the blur is dismissed.
        if (lockBlurView == null || lockBlurView.isBusy()) {
            return;
        }
        lockIcon.setImageResource(R.drawable.lock_msg_icon_unlock);
        lockBlurView.dismissFromPress(0, 0);
    }

    @Override
    protected boolean isWhiteBackground() {
        return true;
    }

}
