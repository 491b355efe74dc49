/*
 * Binds a right-side audio message into a chat row. bindMessage sets the lock overlay and the fade
 * of the content, the bubble background, the listeners and the status icon, then sizes the seek
 * bar from the audio duration before handing playback state to
 * MessageBubbleBinder.bindAudioMessage. onBlurProgress fades the same five views as the lock blur
 * spreads, and the long-press paths refuse to open the item menu while this message's audio is
 * playing.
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
import com.cyvabex.im.chat.audio.AudioPlayHelper;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.AudioMsg;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.views.AudioSeekBar;
import com.cyvabex.im.chat.views.RoundProgressBar;
import com.cyvabex.im.main.app.BubbleManager;

public class RightAudioHolder extends MessageViewHolder {

    private ImageView audioIcon;
    private ImageView listenedIcon;
    private TextView lengthText;
    private RoundProgressBar progressBar;
    private AudioSeekBar seekBar;
    private View contentLayout;

    public RightAudioHolder(Context context, LayoutInflater layoutInflater, ViewGroup parent,
            MessageChatAdapter adapter) {
        super(R.layout.holder_right_audio, context, layoutInflater, parent, adapter);
    }

    @Override
    public void initViews() {
        super.initViews();
        audioIcon = itemView.findViewById(R.id.audio_icon);
        listenedIcon = itemView.findViewById(R.id.audio_listened_icon);
        lengthText = itemView.findViewById(R.id.audio_length_text);
        progressBar = itemView.findViewById(R.id.roundProgress);
        seekBar = itemView.findViewById(R.id.progress);
        // Hands the status view to the base class, which exposes it as statusImg for the alpha
        // changes below.
        setStatusImage(itemView.findViewById(R.id.msg_status));
        contentLayout = itemView.findViewById(R.id.content_layout);
        contentLayout.setLongClickable(true);
        contentLayout.setFocusable(true);
        audioIcon.setLongClickable(true);
        audioIcon.setFocusable(true);

        lockContainer = itemView.findViewById(R.id.strach_layout);
        lockBlurView = itemView.findViewById(R.id.lock_blur);
        // Gives the blur view the background it draws its lock effect against.
        lockBlurView.setLockBackView(itemView.findViewById(R.id.lock_blur_background));
    }

    @Override
    public void bindMessage(ChatMessage msg, int position) {
        super.bindMessage(msg, position);

        // While locked, the content is faded to 0.01 alpha rather than hidden, so it keeps its
        // place in the layout; onBlurProgress later raises it as the blur spreads.
        if (msg.getMsgLockType() > 0) {
            lockContainer.setVisibility(View.VISIBLE);
            lockBlurView.reset();
            lockContainer.setAlpha(1.0f);
            audioIcon.setAlpha(0.01f);
            lengthText.setAlpha(0.01f);
            seekBar.setAlpha(0.01f);
            statusImg.setAlpha(0.01f);
            sendTimeTxt.setAlpha(0.01f);
            lockIcon.setImageResource(R.drawable.lock_msg_icon);
            lockIcon.setOnClickListener(lockToggleListener);
            lockBlurView.setmOnclickListener(unlockClickListener);
            lockBlurView.setSpreadListener(lockListener);
            lockIcon.setOnLongClickListener(longClickListener);
        } else {
            // Restores all five views to full alpha, since a reused row may still be faded from a
            // locked message.
            audioIcon.setAlpha(1.0f);
            lengthText.setAlpha(1.0f);
            seekBar.setAlpha(1.0f);
            statusImg.setAlpha(1.0f);
            sendTimeTxt.setAlpha(1.0f);
            lockContainer.setVisibility(View.GONE);
        }

        int bgRes = MessageBubbleBinder.getBubbleBackground(false, msg.getThemeStyle());
        if (bgRes != 0) {
            contentLayout.setBackgroundResource(bgRes);
        } else {
            BubbleManager.setBubbleBackground(contentLayout, false, msg.getThemeStyle());
        }

        // Listeners are reattached on every bind, so each one acts on the message now held in
        // data.
        seekBar.setAudioTouchListener(touchListener);
        audioIcon.setOnLongClickListener(longClickListener);
        contentLayout.setOnLongClickListener(longClickListener);
        contentLayout.setOnClickListener(clickListener);
        updateStatusIcon(msg);

        ExtMessage ext = msg.getExtra();
        if (ext != null && ext instanceof AudioMsg) {
            //设置长短宽度
            AudioMsg audioBean = (AudioMsg) ext;
            // The seek bar width depends on the duration tier that getTierSize returns, so longer
            // clips get a wider bar.
            int width = MessageBubbleBinder.getTierSize(audioBean.duration);
            ViewGroup.LayoutParams layoutParams = seekBar.getLayoutParams();
            layoutParams.width = width;
            seekBar.setLayoutParams(layoutParams);

            // Passes getAdapterPosition, the holder's current adapter position, rather than the
            // position argument.
            MessageBubbleBinder.bindAudioMessage(false, getAdapterPosition(), context, msg,
                    audioBean, lengthText, audioIcon, listenedIcon, progressBar, seekBar, adapter,
                    clickListener);
        }
    }

    @Override
    public void onScrollOffset(int min, int max) {
        if (data == null) {
            return;
        }

        // Repaints only rows whose theme style lies within min..max inclusive, and only through
        // BubbleManager when no static resource exists.
        if (data.getThemeStyle() >= min && data.getThemeStyle() <= max) {
            final int bgRes = MessageBubbleBinder.getBubbleBackground(false, data.getThemeStyle());
            if (bgRes == 0) {
                BubbleManager.setBubbleBackground(contentLayout, false, data.getThemeStyle());
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adapter.multiSelectMode) {
                RightAudioHolder.super.handleItemClick(data, position);
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // While this message's audio is playing, false is returned, so the press is not
            // consumed and no item menu opens.
            if (data != null
                    && AudioPlayHelper.getInstance().isPlayingId(data.getChatId())) {
                return false;
            }

            return RightAudioHolder.super.handleItemLongClick(data, position);
        }
    };

    private AudioSeekBar.AudioTouchListener touchListener = new AudioSeekBar.AudioTouchListener() {
        @Override
        public void onTap(View v) {

        }

        @Override
        public void onHold(View v) {
            if (data != null
                    && AudioPlayHelper.getInstance().isPlayingId(data.getChatId())) {
                return;
            }

            RightAudioHolder.super.handleItemLongClick(data, position);
        }
    };

    @Override
    protected void onBlurProgress(float p) {
        // The alpha is the inverse of the blur progress: p 0.3 gives 0.7, and p 1 makes the
        // content fully transparent.
        float alpha = 1 - p;
        audioIcon.setAlpha(alpha);
        lengthText.setAlpha(alpha);
        seekBar.setAlpha(alpha);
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
