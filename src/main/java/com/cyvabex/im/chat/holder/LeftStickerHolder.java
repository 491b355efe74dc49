/*
 * Renders an incoming sticker message as a static picture or a GIF view, with an optional lock
 * overlay that hides the content. initViews caches the views once after the base layout is built.
 * bindMessage first applies the lock state. It then returns early for a repeat bind of the same
 * message while the adapter has a notify pending. Otherwise it resets the GIF view and hands
 * picture, GIF and time binding to MessageBubbleBinder. onBlurProgress fades the content as the
 * blur moves, and taps open ActivityCollectDetail unless a guard below stops them.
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

public class LeftStickerHolder extends MessageViewHolder {
    private MLDraweeView pictureView;   // 图片

    private GifImageView gifView;   // gif view

    private ViewGroup contentLayout;    // 全部内容的布局
    private ViewGroup stickerTimeLayout;    //sticker的时间布局

    public LeftStickerHolder(Context context, LayoutInflater inflater, ViewGroup parent, MessageChatAdapter adapter) {
        super(R.layout.holder_left_sticker, context, inflater, parent, adapter);
    }

    @Override
    public void initViews() {
        super.initViews();

        contentLayout = itemView.findViewById(R.id.content_layout);
        
        // The sticker is drawn without a bubble, so the content layout's background is removed.
        contentLayout.setBackground(null);

        pictureView = itemView.findViewById(R.id.pic_img);
        contentLayout.setLongClickable(true);
        contentLayout.setFocusable(true);

        gifView = itemView.findViewById(R.id.gif_img);

        stickerTimeLayout = itemView.findViewById(R.id.sticker_time_layout);
     
        // These lock fields are not declared in this class; filling them here lets the inherited
        // lock listeners drive this layout's overlay.
        lockContainer = itemView.findViewById(R.id.strach_layout);
        lockBlurView = itemView.findViewById(R.id.lock_blur);
        lockBlurView.setMyScaleType(ImageView.ScaleType.CENTER_CROP);
        lockBlurView.setLockBackView(itemView.findViewById(R.id.lock_blur_background));
    }

    @Override
    public void bindMessage(ChatMessage msg, int position) {
        super.bindMessage(msg, position);

        // Any positive lock type hides the picture, GIF and time at alpha 0 under an opaque
        // overlay. The holder may be reused from another message, so the blur is reset on every
        // bind.
        if (msg.getMsgLockType() > 0) {
            lockContainer.setVisibility(View.VISIBLE);
            lockBlurView.reset();
            lockContainer.setAlpha(1f);
            pictureView.setAlpha(0f);
            gifView.setAlpha(0f);
            sendTimeTxt.setAlpha(0f);
            lockIcon.setImageResource(R.drawable.lock_msg_icon);
            lockIcon.setOnClickListener(lockToggleListener);
            lockBlurView.setmOnclickListener(unlockClickListener);
            lockBlurView.setSpreadListener(lockListener);
            lockIcon.setOnLongClickListener(longClickListener);
        } else {
            // Alpha is restored to 1 because a reused holder may still carry the faded values of a
            // locked message.
            pictureView.setAlpha(1f);
            gifView.setAlpha(1f);
            sendTimeTxt.setAlpha(1f);
            lockContainer.setVisibility(View.GONE);
        }

        /* 防止重复绑定 */
        if(adapter.notifyPending){
            // The early return needs both conditions: the picture is tagged "big", and the time
            // text's tag equals this chat id, which each full bind stores below. The lock block
            // above has already run by then.
            if (pictureView.getTag() != null && pictureView.getTag().equals("big")) {
                if (sendTimeTxt.getTag() != null && sendTimeTxt.getTag().equals(String.valueOf(msg.getChatId())))
                    return;
            }
        }

        contentLayout.setOnLongClickListener(longClickListener);
        contentLayout.setOnClickListener(clickListener);

        // Start each bind from a static-picture state: the GIF image is cleared, hidden and
        // untagged whatever the previous message was.
        pictureView.setVisibility(View.VISIBLE);
        gifView.setImageDrawable(null);
        gifView.setVisibility(View.GONE);
        gifView.setTag(null);

        // Stores the chat id that the repeat-bind check compares against.
        sendTimeTxt.setTag(String.valueOf(msg.getChatId()));
        MessageBubbleBinder.bindStickerMessage(msg, pictureView, gifView, stickerTimeLayout, sendTimeTxt, adapter.showNewMessageTip, position);
    }

    @Override
    public void hideBadges() {
        super.hideBadges();
    }

    @Override
    public void hideTopStatus() {
        // The null check covers calls made before initViews has found the picture view.
        if (pictureView != null) {
            pictureView.setImageBitmap(null);
        }
    }

    @Override
    protected void onBlurProgress(float percent) {
        // Content alpha mirrors blur progress: percent 0.3 gives alpha 0.7, percent 1 hides the
        // content, and percent 0 shows it fully.
        float alpha = 1 - percent;
        pictureView.setAlpha(alpha);
        gifView.setAlpha(alpha);
        sendTimeTxt.setAlpha(alpha);
    }

    @Override
    protected boolean isWhiteBackground() {
        return true;
    }

    @Override
    public void onRecycled() {
        // Only an idle blur is dismissed. Its icon is switched to the unlock image first.
        if (lockBlurView != null && !lockBlurView.isBusy()) {
            lockIcon.setImageResource(R.drawable.lock_msg_icon_unlock);
            lockBlurView.dismissFromPress(0, 0);
        }
    }

    private View.OnClickListener clickListener = v -> {
        // Rapid repeated taps are dropped before any other check.
        if (AppUtils.isRepeatedAction()){
            return;
        }
        // In multi-select mode a tap toggles selection instead of opening the sticker.
        if (adapter.multiSelectMode) {
            handleItemClick(data, position);
            return;
        }

        if (data == null) {
            return;
        }

        // A message with readState 1 ignores taps.
        if (data.readState == 1) {
            return;
        }

        ExtMessage extraData = data.getExtra();
        if (extraData == null || !(extraData instanceof ExtStickeyMsg)) {
            return;
        }
        // The cast to Activity means the holder's context must be an Activity for
        // ActivityCollectDetail.start.
        ExtStickeyMsg extra = (ExtStickeyMsg) extraData;

        if (extra.src == 0 && extra.stickerId > 0) {
            ActivityCollectDetail.start((Activity) context, data);
        } else {
            ActivityCollectDetail.start((Activity) context, data);
        }
    };

    /**
     * 长按
     */
    private View.OnLongClickListener longClickListener = v -> handleItemLongClick(data, position);
}
