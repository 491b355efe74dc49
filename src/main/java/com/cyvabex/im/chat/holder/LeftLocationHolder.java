/*
 * Shows an incoming location message as a place name over a map picture. bindMessage applies the
 * lock overlay and bubble background. When the extra is an ExtLocationMsg, it binds the name and
 * picture and attaches a picture click that either selects the row in multi-select mode or opens a
 * map for that location. Long presses on the picture and lock icon go to the inherited long-click
 * handler. onScrollOffset repaints BubbleManager backgrounds for theme styles in range, and
 * onRecycled dismisses an idle blur overlay.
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

public class LeftLocationHolder extends MessageViewHolder {

    private TextView locationNameView;
    private MLDraweeView picView;
    private View contentView;

    @Override
    public void onItemClick(ChatMessage item, int position){
        // Routes to handleItemClick, which here simply calls the base implementation.
        handleItemClick(item, position);
    }

    public LeftLocationHolder(Context context, LayoutInflater inflater, ViewGroup container, MessageChatAdapter mAdapter) {
        super(R.layout.holder_left_location, context, inflater, container, mAdapter);
    }

    @Override
    public void initViews() {
        super.initViews();

        locationNameView = itemView.findViewById(R.id.location_name);
        picView = itemView.findViewById(R.id.pic_img);
        contentView = itemView.findViewById(R.id.content_layout);

        picView.setLongClickable(true);
        picView.setFocusable(true);

        // The lock fields come from this layout and must be set before bindMessage reads them.
        lockContainer = itemView.findViewById(R.id.strach_layout);
        lockBlurView = itemView.findViewById(R.id.lock_blur);
    }

    @Override
    public void bindMessage(ChatMessage message, int position) {
        super.bindMessage(message, position);

        // A lock type above zero shows the overlay with a reset blur view; otherwise the overlay
        // is hidden.
        if(message.getMsgLockType() > 0){
            lockContainer.setVisibility(View.VISIBLE);
            lockBlurView.reset();
            lockContainer.setAlpha(1.0f);
            lockIcon.setImageResource(R.drawable.lock_msg_icon);
            lockIcon.setOnClickListener(lockToggleListener);

            lockBlurView.setmOnclickListener(unlockClickListener);
            lockBlurView.setSpreadListener(lockListener);
            lockIcon.setOnLongClickListener(longClickListener);
        }else{
            lockContainer.setVisibility(View.GONE);
        }

        // Zero means there is no fixed drawable, so BubbleManager paints the bubble.
        int resId = MessageBubbleBinder.getBubbleBackground(true, message.getThemeStyle());

        if(resId != 0){
            contentView.setBackgroundResource(resId);
        }else{
            BubbleManager.setBubbleBackground(contentView, true, message.getThemeStyle());
        }

        picView.setOnLongClickListener(longClickListener);

        ExtMessage extMessage = message.getExtra();
        // Other extra types skip the name and picture binding, and this call sets no picture click
        // listener.
        if (extMessage != null && extMessage instanceof ExtLocationMsg) {
            // Declared final so the anonymous listener below can capture it.
            final ExtLocationMsg location = (ExtLocationMsg) extMessage;
            MessageBubbleBinder.bindLocationMessage(message, location, locationNameView, picView, true);

            // A new listener is created on each bind so that it captures this message's location
            // and body.
            picView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (adapter.multiSelectMode) {
                        LeftLocationHolder.super.handleItemClick(data, position);
                    } else {
                        // Passes latitude, longitude, the display name from AccountManager3, the
                        // message body, and the location's name and detail.
                        MapUtils.showMap(context, location.latitude, location.longitude,
                                AccountManager3.getInstance().getDisplayName(),
                                message.getBody(), location.locationName, location.locationDetail);
                    }
                }
            });
        }
    }

    @Override
    public void onScrollOffset(int first, int last) {
        // Repaints only for theme styles within first..last inclusive that have no fixed drawable
        // resource.
        if(data != null
                && data.getThemeStyle() >= first
                && data.getThemeStyle() <= last){
            if(MessageBubbleBinder.getBubbleBackground(
                    true, data.getThemeStyle()) == 0){
                BubbleManager.setBubbleBackground(contentView, true, data.getThemeStyle());
            }
        }
    }

    @Override
    public void handleItemClick(ChatMessage message, int position){
        super.handleItemClick(message, position);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (adapter.multiSelectMode) {
                LeftLocationHolder.super.handleItemClick(data, position);
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return LeftLocationHolder.super.handleItemLongClick(data, position);
        }
    };

    @Override
    protected void onBlurProgress(float progress){
        // As in the image holder, only progress 0 or 1 sets the overlay alpha.
        if(progress == 1.0f || progress == 0){
            lockContainer.setAlpha(progress);
        }
    }

    @Override
    public void onRecycled() {
        // Skipped while the blur view is busy. Otherwise it restores the unlocked icon and
        // dismisses the overlay at (0,0).
        if(lockBlurView != null && !lockBlurView.isBusy()){
            lockIcon.setImageResource(R.drawable.lock_msg_icon_unlock);
            lockBlurView.dismissFromPress(0,0);
        }
    }
}
