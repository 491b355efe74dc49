/*
 * Binds a right-side file message into a chat row. bindMessage sets the lock overlay and the fade
 * of the content, the bubble background, and the long-click listener, then fills the icon, name,
 * size and progress through MessageBubbleBinder.bindFileMessage. It then updates the status icon
 * and sets the height of the vertical line from whether the message is forwarded or has parsed
 * content. onBlurProgress and onRecycled act on the lock blur and the same faded views.
 */
package com.cyvabex.im.chat.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.views.RoundProgressBar;
import com.cyvabex.im.main.app.BubbleManager;
import com.cyvabex.im.util.DisplayUtils;

public class RightFileHolder extends MessageViewHolder {

    private ViewGroup contentLayout;
    private ImageView fileIcon;
    private ImageView downIcon;
    private TextView fileNameText;
    private TextView fileSizeText;
    private RoundProgressBar progressBar;
    private View vLine;

    /**
     * Pixel heights for the vertical line, computed once in initViews and chosen per message in
     * bindMessage.
     */
    private int smallHeight;
    private int largeHeight;
    private int mediumHeight;

    public RightFileHolder(Context context, LayoutInflater layoutInflater, ViewGroup parent,
            MessageChatAdapter adapter) {
        super(R.layout.holder_right_file, context, layoutInflater, parent, adapter);
    }

    @Override
    public void initViews() {
        super.initViews();
        contentLayout = itemView.findViewById(R.id.content_layout);
        fileIcon = itemView.findViewById(R.id.file_icon);
        downIcon = itemView.findViewById(R.id.down_icon);
        fileNameText = itemView.findViewById(R.id.file_name);
        fileSizeText = itemView.findViewById(R.id.file_size);
        progressBar = itemView.findViewById(R.id.roundProgress);
        setStatusImage(itemView.findViewById(R.id.msg_status));
        contentLayout.setLongClickable(true);
        contentLayout.setFocusable(true);

        lockContainer = itemView.findViewById(R.id.strach_layout);
        lockBlurView = itemView.findViewById(R.id.lock_blur);
        lockBlurView.setLockBackView(itemView.findViewById(R.id.lock_blur_background));
        vLine = itemView.findViewById(R.id.file_v_line);

        // These come to 61dp, 83dp and 117dp, converted to pixels.
        smallHeight = DisplayUtils.dpToPxDefault(61);
        largeHeight = DisplayUtils.dpToPxDefault(83);
        mediumHeight = DisplayUtils.dpToPxDefault(117);
    }

    @Override
    public void bindMessage(ChatMessage msg, int position) {
        super.bindMessage(msg, position);

        // While locked, the six content views are faded to 0.01 alpha but keep their layout space
        // until the blur reveals them.
        if (msg.getMsgLockType() > 0) {
            lockContainer.setVisibility(View.VISIBLE);
            lockBlurView.reset();
            lockContainer.setAlpha(1.0f);
            fileNameText.setAlpha(0.01f);
            fileSizeText.setAlpha(0.01f);
            fileIcon.setAlpha(0.01f);
            downIcon.setAlpha(0.01f);
            statusImg.setAlpha(0.01f);
            sendTimeTxt.setAlpha(0.01f);
            lockIcon.setImageResource(R.drawable.lock_msg_icon);
            lockIcon.setOnClickListener(lockToggleListener);
            lockBlurView.setmOnclickListener(unlockClickListener);
            lockBlurView.setSpreadListener(lockListener);
            lockIcon.setOnLongClickListener(longClickListener);
        } else {
            fileNameText.setAlpha(1.0f);
            fileSizeText.setAlpha(1.0f);
            fileIcon.setAlpha(1.0f);
            downIcon.setAlpha(1.0f);
            statusImg.setAlpha(1.0f);
            sendTimeTxt.setAlpha(1.0f);
            lockContainer.setVisibility(View.GONE);
        }

        // A nonzero resource id is applied directly; 0 lets BubbleManager paint the bubble for the
        // theme style.
        int bgRes = MessageBubbleBinder.getBubbleBackground(false, msg.getThemeStyle());
        if (bgRes != 0) {
            contentLayout.setBackgroundResource(bgRes);
        } else {
            BubbleManager.setBubbleBackground(contentLayout, false, msg.getThemeStyle());
        }

        contentLayout.setOnLongClickListener(longClickListener);
        // lockContainer and clickListener are passed in, so the binder works with the overlay and
        // with multi-select taps.
        MessageBubbleBinder
                .bindFileMessage(context, msg, fileIcon, downIcon, fileNameText, fileSizeText,
                        contentLayout, lockContainer, false, progressBar, adapter, clickListener);
        updateStatusIcon(msg);

        // A forwarded message (isForward 1) gets 83dp, otherwise non-null parsed content gets
        // 117dp, and otherwise the line is 61dp.
        if (msg.getIsForward() == 1) {
            vLine.getLayoutParams().height = largeHeight;
        } else {
            if (msg.getParsedContent() != null) {
                vLine.getLayoutParams().height = mediumHeight;
            } else {
                vLine.getLayoutParams().height = smallHeight;
            }
        }
    }

    @Override
    public void onScrollOffset(int min, int max) {
        if (data == null) {
            return;
        }

        if (data.getThemeStyle() >= min && data.getThemeStyle() <= max) {
            // Repaints only rows whose theme style lies within min..max inclusive, and only when
            // there is no static resource.
            final int bgRes = MessageBubbleBinder.getBubbleBackground(false, data.getThemeStyle());
            if (bgRes == 0) {
                BubbleManager.setBubbleBackground(contentLayout, false, data.getThemeStyle());
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Outside multi-select mode, a tap on the content does nothing here.
            if (adapter.multiSelectMode) {
                RightFileHolder.super.handleItemClick(data, position);
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return RightFileHolder.super.handleItemLongClick(data, position);
        }
    };

    @Override
    protected void onBlurProgress(float p) {
        // The alpha is the inverse of the blur progress: p 0.25 gives 0.75 across all six views,
        // and p 1 hides them.
        float alpha = 1 - p;
        fileNameText.setAlpha(alpha);
        fileSizeText.setAlpha(alpha);
        fileIcon.setAlpha(alpha);
        downIcon.setAlpha(alpha);
        statusImg.setAlpha(alpha);
        sendTimeTxt.setAlpha(alpha);
    }

    @Override
    public void onRecycled() {
        // Skipped while the blur view is busy; otherwise the lock icon is reset to the unlocked
        // drawable and the blur is dismissed.
        if (lockBlurView != null && !lockBlurView.isBusy()) {
            lockIcon.setImageResource(R.drawable.lock_msg_icon_unlock);
            lockBlurView.dismissFromPress(0, 0);
        }
    }
}
