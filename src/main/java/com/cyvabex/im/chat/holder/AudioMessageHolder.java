/*
 * Binds an audio chat message into a list row, with a lock overlay that can hide the audio
 * controls. initViews looks up the views once. bindData then shows or hides the lock overlay,
 * picks the bubble background, wires the listeners and sizes the seek bar from the clip duration.
 * It then hands the audio state to MessageBubbleBinder.bindAudioMessage. The listeners read the
 * inherited data and position fields, so they act on whatever message was bound last. Long presses
 * are ignored while that message is the one AudioPlayHelper is playing.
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

public class AudioMessageHolder extends MessageViewHolder {
    //音频的消息容器
    private View contentLayout;
    //音频播放按钮
    private ImageView playIcon;
    //听过的图标
    private ImageView listenedIcon;
    //音频时长文本
    private TextView durationText;
    private RoundProgressBar progressBar;
    //进度条
    private AudioSeekBar seekBar;

    public AudioMessageHolder(Context context, LayoutInflater inflater, ViewGroup parent, MessageChatAdapter adapter) {
        super(R.layout.holder_left_audio, context, inflater, parent, adapter);
    }

    @Override
    public void initViews() {
        super.initViews();
        playIcon = itemView.findViewById(R.id.audio_icon);
        listenedIcon = itemView.findViewById(R.id.audio_listened_icon);
        durationText = itemView.findViewById(R.id.audio_length_text);
        progressBar = itemView.findViewById(R.id.roundProgress);
        seekBar = itemView.findViewById(R.id.progress);
        // The seek bar is given the row's root view as its parent before any touch listener is
        // attached in bindData.
        seekBar.setParent((ViewGroup) itemView);
        contentLayout = itemView.findViewById(R.id.content_layout);
        contentLayout.setLongClickable(true);
        contentLayout.setFocusable(true);

        playIcon.setLongClickable(true);
        playIcon.setFocusable(true);

        // These are fields inherited from the base holder; bindData and onRecycled expect them to
        // be non-null after this runs.
        lockContainer = itemView.findViewById(R.id.strach_layout);
        lockBlurView = itemView.findViewById(R.id.lock_blur);
        lockBlurView.setLockBackView(itemView.findViewById(R.id.lock_blur_background));
    }

    @Override
    public void bindData(ChatMessage message, int position) {
        super.bindData(message, position);

        // Any positive lock type shows the overlay; zero or a negative value shows the content at
        // full opacity and hides the overlay.
        if (message.getMsgLockType() > 0) {
            lockContainer.setVisibility(View.VISIBLE);
            lockBlurView.reset();
            lockContainer.setAlpha(1);

            // Alpha 0.01 rather than GONE keeps the views in place so onBlurProgress can fade them
            // by changing alpha alone.
            playIcon.setAlpha(0.01f);
            durationText.setAlpha(0.01f);
            seekBar.setAlpha(0.01f);
            sendTimeTxt.setAlpha(0.01f);

            lockIcon.setImageResource(R.drawable.lock_msg_icon);
            lockIcon.setOnClickListener(lockToggleListener);
            lockBlurView.setmOnclickListener(unlockClickListener);
            lockBlurView.setSpreadListener(lockListener);

            lockIcon.setOnLongClickListener(longClickListener);
        } else {
            playIcon.setAlpha(1);
            durationText.setAlpha(1);
            seekBar.setAlpha(1);
            sendTimeTxt.setAlpha(1);

            lockContainer.setVisibility(View.GONE);
        }

        // A non-zero resource id from the binder is used directly; zero means there is no built-in
        // resource, so BubbleManager draws the background instead.
        int innerBubbleBackground = MessageBubbleBinder.getBubbleBackground(true, message.getThemeStyle());
        if (innerBubbleBackground != 0) {
            contentLayout.setBackgroundResource(innerBubbleBackground);
        } else {
            BubbleManager.setBubbleBackground(contentLayout, true, message.getThemeStyle());
        }

        seekBar.setAudioTouchListener(seekBarListener);
        contentLayout.setOnLongClickListener(longClickListener);
        contentLayout.setOnClickListener(clickListener);

        playIcon.setOnLongClickListener(longClickListener);

        ExtMessage extra = message.getExtra();
        if (extra != null && extra instanceof AudioMsg) {
            AudioMsg audioMsg = (AudioMsg)extra;

            // The width tier comes from the clip duration and is written into the seek bar's
            // layout params, so clips of different lengths get bars of different widths.
            int width = MessageBubbleBinder.getTierSize(audioMsg.duration);

            ViewGroup.LayoutParams params = this.seekBar.getLayoutParams();
            params.width = width;
            this.seekBar.setLayoutParams(params);

            // The adapter position is passed here, not the position argument, and clickListener is
            // shared with the binder.
            MessageBubbleBinder.bindAudioMessage(true, this.getAdapterPosition(), this.context, message, audioMsg,
                    this.durationText, this.playIcon, this.listenedIcon, this.progressBar, this.seekBar, adapter, clickListener);
        }
    }

    //为音频设置气泡
    @Override
    public void onScrollOffset(int firstId, int lastId) {
        // Repaints only when the message's theme style lies in the inclusive range [firstId,
        // lastId], and only for styles with no built-in resource. For example, with range 10 to
        // 20, style 15 is repainted and style 21 is skipped.
        if (data != null && data.getThemeStyle() >= firstId && data.getThemeStyle() <= lastId) {
            int resImage = MessageBubbleBinder.getBubbleBackground(true, data.getThemeStyle());
            if (resImage == 0) {
                BubbleManager.setBubbleBackground(contentLayout, true, data.getThemeStyle());
            }
        }
    }

    /**
     * Tags both progress views with the chat id, hides the round progress and the listened icon,
     * then rebinds the shared player to this row's icon, seek bar and time text.
     */
    public void resetPlayback(long chatId) {
        progressBar.setTag(chatId);
        progressBar.setVisibility(View.GONE);
        seekBar.setTag(chatId);
        listenedIcon.setVisibility(View.GONE);
        AudioPlayHelper.getInstance().bindView(playIcon, seekBar, timeTxt);
    }

    @Override
    protected void onBlurProgress(float progress) {
        // Alpha falls as progress rises: progress 0.25 gives 0.75, and 1 gives 0.
        float alpha = 1.0f - progress;
        playIcon.setAlpha(alpha);
        durationText.setAlpha(alpha);
        seekBar.setAlpha(alpha);
        sendTimeTxt.setAlpha(alpha);
    }

    @Override
    public void onRecycled() {
        // Runs only when no blur animation is in progress; it switches the icon to the unlocked
        // image and dismisses the overlay from point (0, 0).
        if (lockBlurView != null && !lockBlurView.isBusy()) {
            lockIcon.setImageResource(R.drawable.lock_msg_icon_unlock);
            lockBlurView.dismissFromPress(0f, 0f);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap only acts in multi-select mode; otherwise this listener does nothing.
            if (adapter.multiSelectMode) {
                AudioMessageHolder.super.handleItemClick(data, position);
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves the long press unconsumed while this message is playing, so
            // no item menu opens during playback.
            if (data != null && AudioPlayHelper.getInstance().isPlayingId(data.getChatId()))
                return false;
            return AudioMessageHolder.super.handleItemLongClick(data, position);
        }
    };

    private AudioSeekBar.AudioTouchListener seekBarListener = new AudioSeekBar.AudioTouchListener() {

        @Override
        public void onTap(View v) {

        }

        @Override
        public void onHold(View v) {
            // A hold on the seek bar follows the same rule as a long click, but the result of the
            // base handler is discarded.
            if (data != null && AudioPlayHelper.getInstance().isPlayingId(data.getChatId()))
                return;

            AudioMessageHolder.super.handleItemLongClick(data, position);
        }
    };
}
