/*
 * Renders a location message row. bindMessage sets up the lock overlay for locked messages and
 * picks the bubble background for the message's theme style. It then fills the place name and map
 * picture from an ExtLocationMsg extra and attaches a picture click listener, which selects the
 * row in multi-select mode and opens the map otherwise. Long presses on the picture and the lock
 * icon go to the base long-click handler. The overlay's alpha follows onBlurProgress at its end
 * points, and onRecycled dismisses the overlay unless the blur view reports busy.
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
import com.cyvabex.im.chat.extra.ExtLocationMsg;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.location.utils.MapUtils;
import com.cyvabex.im.main.app.BubbleManager;

/**
 * 地址信息
 */
public class LocationMessageHolder extends MessageViewHolder {

    private TextView locationName;
    private MLDraweeView picImg;
    private View contentLayout;

    public LocationMessageHolder(Context context, LayoutInflater inflater, ViewGroup parent,
            MessageChatAdapter adapter) {
        super(R.layout.holder_right_location, context, inflater, parent, adapter);
    }

    @Override
    public void initViews() {
        super.initViews();
        locationName = itemView.findViewById(R.id.location_name);
        picImg = itemView.findViewById(R.id.pic_img);
        setStatusImage(itemView.findViewById(R.id.msg_status));
        contentLayout = itemView.findViewById(R.id.content_layout);

        picImg.setLongClickable(true);
        picImg.setFocusable(true);
        // The inherited lock fields are assigned here so that bindMessage can show or hide them.
        lockContainer = itemView.findViewById(R.id.strach_layout);
        lockBlurView = itemView.findViewById(R.id.lock_blur);
    }

    @Override
    public void bindMessage(ChatMessage data, int position) {
        super.bindMessage(data, position);
        // A positive lock type shows the overlay, reset to full opacity. Otherwise the overlay is
        // hidden, so a reused row does not keep the previous message's lock.
        if (data.getMsgLockType() > 0) {
            lockContainer.setVisibility(View.VISIBLE);
            lockBlurView.reset();
            lockContainer.setAlpha(1);
            lockIcon.setImageResource(R.drawable.lock_msg_icon);
            lockIcon.setOnClickListener(lockToggleListener);
            lockBlurView.setmOnclickListener(unlockClickListener);
            lockBlurView.setSpreadListener(lockListener);

            lockIcon.setOnLongClickListener(longClickListener);
        } else {
            lockContainer.setVisibility(View.GONE);
        }
        // An id of 0 means there is no fixed drawable for the style, so BubbleManager sets the
        // background.
        int id = MessageBubbleBinder.getBubbleBackground(false, data.getThemeStyle());
        if (id != 0) {
            contentLayout.setBackgroundResource(id);
        } else {
            BubbleManager.setBubbleBackground(contentLayout, false, data.getThemeStyle());
        }

        picImg.setOnLongClickListener(longClickListener);

        final ExtMessage ext = data.getExtra();
        // Without an ExtLocationMsg, the name and picture are not rebound, and the picture keeps
        // any click listener from an earlier bind.
        if (ext != null && ext instanceof ExtLocationMsg) {
            final ExtLocationMsg locationExt = (ExtLocationMsg)ext;
            MessageBubbleBinder.bindLocationMessage(data, locationExt, locationName, picImg, false);
            // A new listener is made on each bind so it captures this message's location extra and
            // data.
            picImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (adapter.multiSelectMode) {
                        LocationMessageHolder.super.handleItemClick((ChatMessage) LocationMessageHolder.this.data,
                                LocationMessageHolder.this.position);
                    } else {
                        // Passes the map screen the coordinates, the current account's display
                        // name, the message body, and the place name and detail.
                        MapUtils.showMap(context, locationExt.latitude, locationExt.longitude,
                                AccountManager3.getInstance().getDisplayName(), data.getBody(),
                                locationExt.locationName, locationExt.locationDetail);
                    }
                }
            });
        }

        updateStatusIcon(data);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (adapter.multiSelectMode) {
                LocationMessageHolder.super.handleItemClick(data, position);
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // The super call reaches the base handleItemLongClick directly.
            return LocationMessageHolder.super.handleItemLongClick(data, position);
        }
    };

    @Override
    public void onScrollOffset(int min, int max) {
        // Applies the same fallback as bindMessage, limited to theme styles in the inclusive range
        // min..max.
        if (data != null && data.getThemeStyle() >= min && data.getThemeStyle() <= max) {
            if(MessageBubbleBinder.getBubbleBackground(
                    false, data.getThemeStyle()) == 0){
                BubbleManager.setBubbleBackground(
                        contentLayout, false, data.getThemeStyle());
            }
        }
    }

    @Override
    protected void onBlurProgress(float progress) {
        // 只在进度为0或1时更新透明度
        if (progress == 1 || progress == 0) {
            // Progress 0 hides the overlay and 1 shows it fully; values in between leave its alpha
            // unchanged.
            lockContainer.setAlpha(progress);
        }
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
}
