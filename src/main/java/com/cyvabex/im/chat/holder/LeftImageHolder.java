/*
 * Shows an incoming image or GIF message. bindMessage applies the lock overlay, the send icon, the
 * bubble background and long-click listeners. It then binds the image through MessageBubbleBinder,
 * unless a large image is already on screen while the adapter has a notify pending. hideBadges
 * reloads either a thumbnail or a GIF, chosen by MIME type and dimensions, but skips rows whose
 * picView tag is "big". That tag is the state that bindMessage and hideBadges share. hideTopStatus
 * clears both image views, and onBlurProgress changes the lock overlay only at its endpoints.
 */
package com.cyvabex.im.chat.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.ImageMsg;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.live.ui.square.DiscoverSendActivity;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.app.BubbleManager;
import com.cyvabex.im.util.AppUtils;

import pl.droidsonroids.gif.GifImageView;

/**
 * 左侧图片/表情 消息holder
 */
public class LeftImageHolder extends MessageViewHolder {

    private MLDraweeView picView;
    private GifImageView gifView;
    private View contentView;
    /**
     * Shown only for messages that meet the send-icon conditions in bindMessage.
     */
    private View sendIconView;

    public LeftImageHolder(Context context, LayoutInflater inflater, ViewGroup container, MessageChatAdapter mAdapter) {
        super(R.layout.holder_left_image, context, inflater, container, mAdapter);
    }

    @Override
    public void initViews() {
        super.initViews();

        picView = itemView.findViewById(R.id.pic_img);
        gifView = itemView.findViewById(R.id.gif_img);
        contentView = itemView.findViewById(R.id.content_layout);
        sendIconView = itemView.findViewById(R.id.send_icon);

        picView.setLongClickable(true);
        picView.setFocusable(true);

        // The inherited lock fields are filled here and must be set before bindMessage uses them.
        lockContainer = itemView.findViewById(R.id.strach_layout);
        lockBlurView = itemView.findViewById(R.id.lock_blur);

    }

    @Override
    public void bindMessage(ChatMessage message, int position) {
        super.bindMessage(message, position);

        if(message.getMsgLockType() > 0){
            lockContainer.setVisibility(View.VISIBLE);
            lockBlurView.reset();
            lockContainer.setAlpha(1.0f);

            lockIcon.setImageResource(R.drawable.lock_msg_icon);
            lockIcon.setOnClickListener(lockToggleListener);

            lockBlurView.setmOnclickListener(unlockClickListener);
            lockBlurView.setSpreadListener(lockListener);
            lockIcon.setOnLongClickListener(longClickListener);

            // The blur view also receives the message itself.
            lockBlurView.bindMessage(message);
        }else{
            lockContainer.setVisibility(View.GONE);
        }

        // All three must hold: the adapter allows mention-all, the sequence is positive, and
        // readState is exactly 0.
        if (adapter.canMentionAll() && message.getSequence() > 0 && message.readState == 0) {
            sendIconView.setVisibility(View.VISIBLE);
            sendIconView.setOnClickListener(sendClickListener);
        } else {
            sendIconView.setVisibility(View.GONE);
        }

        int resId = MessageBubbleBinder.getBubbleBackground(true, message.getThemeStyle());

        if(resId != 0){
            contentView.setBackgroundResource(resId);
        }else{
            BubbleManager.setBubbleBackground(contentView, true, message.getThemeStyle());
        }

        picView.setOnLongClickListener(longClickListener);
        gifView.setOnLongClickListener(longClickListener);

        // Rendering is skipped only when all three conditions hold: a notify is pending, picView
        // is tagged "big", and the GIF view is visible. Any other combination falls through to a
        // full rebind.
        if (adapter.notifyPending && picView.getTag() != null && picView.getTag().equals("big")
                && gifView.getVisibility() == View.VISIBLE) {
            // 已显示大图时不重新渲染
        } else {
            // Clears the GIF drawable and the tags on gifView and timeTxt, then resets to picture
            // shown and GIF hidden, so a reused row starts clean before the binder decides.
            gifView.setImageDrawable(null);
            gifView.setTag(null);
            timeTxt.setTag(null);
            picView.setVisibility(View.VISIBLE);
            gifView.setVisibility(View.GONE);
            MessageBubbleBinder.bindImageMessage(context, message, picView, gifView,
                    adapter.showNewMessageTip, null, adapter, clickListener);
        }

    }

    @Override
    public void onScrollOffset(int first, int last) {
        if(data != null
                && data.getThemeStyle() >= first
                && data.getThemeStyle() <= last){
            if(MessageBubbleBinder.getBubbleBackground(
                    true, data.getThemeStyle()) == 0){
                BubbleManager.setBubbleBackground(contentView, true, data.getThemeStyle());
            }
        }
    }

    //气泡内容区点击监听器
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adapter.multiSelectMode) {
                LeftImageHolder.super.handleItemClick(data, position);
            }
        }
    };

    //发送图标点击监听器
    protected View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In multi-select mode the icon selects the row. Otherwise it opens the discover send
            // screen, but only when the context is a MessageChatActivity.
            if (adapter.multiSelectMode) {
                // Unqualified call, so an override of handleItemClick would be used here.
                handleItemClick(data, position);
            } else {
                if (context instanceof MessageChatActivity) {
                    DiscoverSendActivity.start(context, ChatMessageUtils.buildDiscoverInfo(data));
                }
            }
        }
    };


    //长按事件注册
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return LeftImageHolder.super.handleItemLongClick(data, position);
        }
    };

    @Override
    public void hideBadges() {
        super.hideBadges();
        //如果tag为big，不重新加载
        if (data != null && ((picView.getTag() == null) || !picView.getTag().equals("big"))) {
            ExtMessage extMessage = data.getExtra();
            if (extMessage != null && extMessage instanceof ImageMsg) {
                ImageMsg imageMsg = (ImageMsg) extMessage;
                // A null MIME type counts as not a GIF.
                boolean isGif = imageMsg.mimeType != null && imageMsg.mimeType.startsWith("image/gif");
                if (!isGif) {
                    boolean isLong = false;
                    //宽或高超过4096时判断是否为长图
                    if (imageMsg.width > 4096
                            || imageMsg.height > 4096) {
                        //按720宽折算后长边不小于4000视为长图
                        if (imageMsg.width > imageMsg.height) {
                            // Integer math, with the positive-height check avoiding division by
                            // zero. For example, 8000x1000 gives 8000*720/1000 = 5760, which is
                            // long; 5000x4500 gives 800, which is not.
                            isLong = imageMsg.height > 0 && imageMsg.width * 720 / imageMsg.height >= 4000;
                        } else {
                            isLong = imageMsg.width > 0 && imageMsg.height * 720 / imageMsg.width >= 4000;
                        }
                    }
                    // The GIF view is hidden before the thumbnail loads into picView, and the
                    // choice of loader depends only on isLong.
                    gifView.setVisibility(View.GONE);
                    if(isLong) {
                        MessageBubbleBinder.loadLargeThumbnailInto(AppUtils.addImageSuffix(imageMsg.url,
                                1), picView, position, timeTxt);
                    }else{
                        MessageBubbleBinder.loadThumbnailInto(AppUtils.addImageSuffix(imageMsg.url, 1),
                                picView, position, timeTxt);
                    }
                } else {
                    //高度超过屏幕长边两倍的gif不加载
                    if (imageMsg.height > 0) {
                        // For example, a 4500 px GIF on a 2000 px long side gives 2.25 and returns
                        // before the GIF view is shown. A height of 0 or less skips this check.
                        float heightRatio = imageMsg.height / (float) AppEnv.getScreenLongSide();
                        if (heightRatio > 2) {
                            return;
                        }
                    }
                    gifView.setVisibility(View.VISIBLE);
                    MessageBubbleBinder.bindGifImage(imageMsg, picView, gifView, data.getChatId());
                }
            }
        }
    }

    @Override
    public void hideTopStatus() {
        // The null checks let this run even before initViews has assigned the views.
        if (picView != null)
            picView.setImageBitmap(null);
        if (gifView != null)
            gifView.setImageBitmap(null);
    }

    @Override
    protected boolean isWhiteBackground() {
        return true;
    }

    @Override
    protected void onBlurProgress(float progress){
        // Only the exact endpoints 0 and 1 change the lock overlay's alpha; values in between are
        // ignored.
        if(progress == 1.0f || progress == 0){
            lockContainer.setAlpha(progress);
        }
    }

    @Override
    public void onRecycled() {
        // Same as the file holder: skipped while the blur view is busy, otherwise shows the
        // unlocked icon and dismisses at (0,0).
        if(lockBlurView != null && !lockBlurView.isBusy()){
            lockIcon.setImageResource(R.drawable.lock_msg_icon_unlock);
            lockBlurView.dismissFromPress(0,0);
        }
    }
}
