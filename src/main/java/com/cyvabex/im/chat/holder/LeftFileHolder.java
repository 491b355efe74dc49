/*
 * Renders an incoming file message in a chat row. initViews looks up the child views once and
 * converts three divider heights from dp. bindMessage then runs for every message bound to the
 * row, applying the lock overlay, the bubble background, the file details through
 * MessageBubbleBinder and the divider height, in that order. A locked message fades the file views
 * almost to nothing, and onBlurProgress later raises them as the blur advances. Clicks act only in
 * multi-select mode, long presses go to the inherited long-click handler, and onRecycled dismisses
 * an idle blur overlay.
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

/**
 * 文件消息holder
 */
public class LeftFileHolder extends MessageViewHolder {

    /**
     * The bubble: it gets the background, the long-click listener, and is passed to the binder
     * with the click listener.
     */
    private ViewGroup contentLayout;

    private ImageView fileIcon;
    private ImageView downIcon;
    private TextView fileNameView;
    private TextView fileSizeView;
    private RoundProgressBar progressBar;

    private View fileDivider;

    //文件分割线高度
    private int smallHeight;
    /**
     * All three are pixel values fixed in initViews; bindMessage only picks one per message.
     */
    private int largeHeight;
    private int mediumHeight;

    public LeftFileHolder(Context context, LayoutInflater inflater, ViewGroup container, MessageChatAdapter mAdapter) {
        super(R.layout.holder_left_file, context, inflater, container, mAdapter);
    }

    @Override
    public void initViews() {
        super.initViews();

        contentLayout = itemView.findViewById(R.id.content_layout);

        fileIcon = (ImageView) itemView.findViewById(R.id.file_icon);
        downIcon = (ImageView) itemView.findViewById(R.id.down_icon);
        fileNameView = (TextView) itemView.findViewById(R.id.file_name);
        fileSizeView = (TextView) itemView.findViewById(R.id.file_size);

        progressBar = (RoundProgressBar) itemView.findViewById(R.id.roundProgress);

        // Makes the bubble able to receive the long-click listener attached in bindMessage.
        contentLayout.setLongClickable(true);
        contentLayout.setFocusable(true);

        // These inherited lock fields are filled from this layout here, and bindMessage uses them
        // without null checks, so initViews must run first.
        lockContainer = itemView.findViewById(R.id.strach_layout);
        lockBlurView = itemView.findViewById(R.id.lock_blur);
        // Hands the blur view the lock_blur_background view from the same row layout.
        lockBlurView.setLockBackView(itemView.findViewById(R.id.lock_blur_background));

        fileDivider = itemView.findViewById(R.id.file_v_line);
        // Converting once here keeps bindMessage to plain assignments. For example, at 3 px per dp
        // this yields 183, 249 and 351 px.
        smallHeight = DisplayUtils.dpToPxDefault(61.0F);
        mediumHeight = DisplayUtils.dpToPxDefault(83.0F);
        largeHeight = DisplayUtils.dpToPxDefault(117.0F);
    }

    @Override
    public void bindMessage(ChatMessage message, int position) {
        super.bindMessage(message, position);
        // Any lock type above zero counts as locked; zero or a negative value shows the file
        // directly.
        if(message.getMsgLockType() > 0){
            lockContainer.setVisibility(View.VISIBLE);
            // The row is reused for other messages, so the blur view is reset before showing it
            // again.
            lockBlurView.reset();
            lockContainer.setAlpha(1.0f);

            // Alpha, unlike visibility, leaves the layout size untouched. onBlurProgress later
            // sets these same five views to 1 - progress.
            fileNameView.setAlpha(0.01f);
            fileSizeView.setAlpha(0.01f);
            fileIcon.setAlpha(0.01f);
            downIcon.setAlpha(0.01f);
            sendTimeTxt.setAlpha(0.01f);


            lockIcon.setImageResource(R.drawable.lock_msg_icon);
            lockIcon.setOnClickListener(lockToggleListener);

            lockBlurView.setmOnclickListener(unlockClickListener);
            lockBlurView.setSpreadListener(lockListener);
            lockIcon.setOnLongClickListener(contentLongClickListener);
        }else {
            // Restores full alpha, since a reused row may still hold the faded values from a
            // locked message.
            fileNameView.setAlpha(1f);
            fileSizeView.setAlpha(1f);
            fileIcon.setAlpha(1f);
            sendTimeTxt.setAlpha(1f);
            downIcon.setAlpha(1f);

            lockContainer.setVisibility(View.GONE);
        }
        // A nonzero id is a fixed drawable for this theme style. Zero means BubbleManager paints
        // the bubble instead, and onScrollOffset repeats that.
        int resId = MessageBubbleBinder.getBubbleBackground(true, message.getThemeStyle());
        if(resId != 0){
            contentLayout.setBackgroundResource(resId);
        }else{
            BubbleManager.setBubbleBackground(contentLayout, true, message.getThemeStyle());
        }

        contentLayout.setOnLongClickListener(contentLongClickListener);

        // The binder fills the icon, name, size and progress bar, and receives
        // contentClickListener as the bubble's click handler.
        MessageBubbleBinder.bindFileMessage(context, message, fileIcon,
                downIcon, fileNameView, fileSizeView, contentLayout, lockContainer, true, progressBar, adapter, contentClickListener);

        //不同情况下期望的高度不同
        if(message.getIsForward() == 1){
            // 转发消息
            fileDivider.getLayoutParams().height = mediumHeight;
        }else if(message.getParsedContent() != null){
            // Reached only for messages that are not forwarded, so a forwarded message with parsed
            // content still gets the medium height.
            fileDivider.getLayoutParams().height = largeHeight;
        }else{
            // 正常文件消息
            fileDivider.getLayoutParams().height = smallHeight;
        }
    }


    @Override
    public void onScrollOffset(int first, int last) {
        // Redraws only when the theme style lies within first..last inclusive and has no fixed
        // drawable. For example, first=2, last=5 and style 3 repaints; style 6 does nothing.
        if(data != null
                && data.getThemeStyle() >= first
                && data.getThemeStyle() <= last){
            if(MessageBubbleBinder.getBubbleBackground(
                    true, data.getThemeStyle()) == 0){
                BubbleManager.setBubbleBackground(contentLayout, true, data.getThemeStyle());
            }
        }
    }

    @Override
    protected void onBlurProgress(float progress) {
        // For example, progress 0.25 gives alpha 0.75, and progress 1 leaves the views fully
        // transparent.
        fileNameView.setAlpha(1 - progress);
        fileSizeView.setAlpha(1 - progress);
        fileIcon.setAlpha(1 - progress);
        downIcon.setAlpha(1 - progress);
        sendTimeTxt.setAlpha(1 - progress);
    }

    @Override
    public void onRecycled() {
        // Skipped while the blur view reports busy. Otherwise it shows the unlocked icon and
        // dismisses the overlay at point (0,0).
        if(lockBlurView != null && !lockBlurView.isBusy()){
        lockIcon.setImageResource(R.drawable.lock_msg_icon_unlock);
        lockBlurView.dismissFromPress(0,0);}
    }

    /**
     * 点击contentlayout监听器
     */
    private View.OnClickListener contentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Outside multi-select mode the click does nothing here.
            if (adapter.multiSelectMode) {
                // The qualified super call runs the base handler even if this class later
                // overrides it.
                LeftFileHolder.super.handleItemClick(data, position);
            }
        }
    };

    /**
     * 长按事件监听
     */
    private View.OnLongClickListener contentLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return LeftFileHolder.super.handleItemLongClick(data, position);
        }
    };
}
