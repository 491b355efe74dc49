/*
 * Renders an image message row. bindMessage sets up a lock overlay for locked messages, a forward
 * icon, the bubble background and the status icon, then resets the picture and GIF views and hands
 * loading to MessageBubbleBinder.bindImageMessage. hideBadges later reloads a thumbnail or GIF
 * from the ImageMsg extra unless the picture is tagged "big", and hideTopStatus clears both
 * bitmaps. The overlay's alpha follows onBlurProgress at its end points, and onRecycled dismisses
 * the overlay unless the blur view reports busy. Image taps act only in multi-select mode, and
 * long presses on every attached view go to the base long-click handler.
 */
package com.cyvabex.im.chat.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.ShareInfoBean;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.ImageMsg;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.views.RoundProgressBar;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.live.ui.square.DiscoverSendActivity;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.app.BubbleManager;
import com.cyvabex.im.util.AppUtils;

import pl.droidsonroids.gif.GifImageView;

public class ImageMessageHolder extends MessageViewHolder {
    private MLDraweeView picImg;

    private GifImageView gifImg;

    @Override
    public void onScrollOffset(int min, int max) {
        // Only rows whose theme style lies in the inclusive range min..max are touched. Even then,
        // a change is made only when no fixed bubble drawable exists for that style, matching the
        // fallback in bindMessage.
        if (data != null && data.getThemeStyle() >= min && data.getThemeStyle() <= max) {
            if (MessageBubbleBinder.getBubbleBackground(false, data.getThemeStyle()) == 0) {
                BubbleManager.setBubbleBackground(contentLayout, false, data.getThemeStyle());
            }
        }
    }

    private RoundProgressBar progressBar;

    private View contentLayout;

    private TextView secretTipText;

    private View sendIcon;

    public ImageMessageHolder(Context context, LayoutInflater inflater, ViewGroup parent, MessageChatAdapter adapter) {
        super(R.layout.holder_right_image, context, inflater, parent, adapter);
    }

    @Override
    public void initViews() {
        super.initViews();
        picImg = itemView.findViewById(R.id.pic_img);
        gifImg = itemView.findViewById(R.id.gif_img);
        sendIcon = itemView.findViewById(R.id.send_icon);
        progressBar = itemView.findViewById(R.id.roundProgress);
        progressBar.setTextDisplay(false);
        setStatusImage(itemView.findViewById(R.id.msg_status));
        contentLayout = itemView.findViewById(R.id.content_layout);

        picImg.setLongClickable(true);
        picImg.setFocusable(true);
        // lockContainer and lockBlurView are inherited fields; they must be assigned here before
        // bindMessage uses them.
        lockContainer = itemView.findViewById(R.id.strach_layout);
        lockBlurView = itemView.findViewById(R.id.lock_blur);
        secretTipText = itemView.findViewById(R.id.secret_tip_txt);
    }

    @Override
    public void bindMessage(ChatMessage data, int position) {
        super.bindMessage(data, position);
        // Any positive lock type shows the overlay. The reset and alpha 1 undo a reveal left over
        // from the message this reused row showed before.
        if (data.getMsgLockType() > 0) {
            lockContainer.setVisibility(View.VISIBLE);
            lockBlurView.reset();
            lockContainer.setAlpha(1);
            lockIcon.setImageResource(R.drawable.lock_msg_icon);
            lockIcon.setOnClickListener(lockToggleListener);
            lockBlurView.setmOnclickListener(unlockClickListener);
            lockBlurView.setSpreadListener(lockListener);

            lockIcon.setOnLongClickListener(imageLongClickListener);
            lockBlurView.bindMessage(data);
            // The secret tip appears only on locked messages whose chat id is in ChatManager's
            // blockedIds.
            if(ChatManager.getInstance().blockedIds.contains(data.getChatId())){
                secretTipText.setVisibility(View.VISIBLE);
                secretTipText.setOnLongClickListener(imageLongClickListener);
                secretTipText.setOnClickListener(secretClickListener);
            } else {
                secretTipText.setVisibility(View.GONE);
            }
        } else {
            secretTipText.setVisibility(View.GONE);
            lockContainer.setVisibility(View.GONE);
        }

        // The forward icon needs three things: the adapter must allow it, the sequence must be
        // positive and readState must be 0. In every other case it is hidden, so a reused row does
        // not keep it.
        if (adapter.canMentionAll() && data.getSequence() > 0 && data.readState == 0) {
            sendIcon.setVisibility(View.VISIBLE);
            sendIcon.setOnClickListener(forwardClickListener);
        } else {
            sendIcon.setVisibility(View.GONE);
        }

        // A nonzero id is a fixed bubble drawable for the theme style; 0 means BubbleManager draws
        // the background instead.
        int id = MessageBubbleBinder.getBubbleBackground(false, data.getThemeStyle());
        if (id != 0) {
            contentLayout.setBackgroundResource(id);
        } else {
            BubbleManager.setBubbleBackground(contentLayout, false, data.getThemeStyle());
        }
        updateStatusIcon(data);
        // While the adapter has a notify pending and the row already shows a visible GIF with the
        // picture tagged "big", binding stops here, so the image is neither cleared nor reloaded.
        if (adapter.notifyPending && picImg.getTag() != null && picImg.getTag().equals("big") && gifImg.getVisibility() == View.VISIBLE) {
            return;
        }

        picImg.setOnLongClickListener(imageLongClickListener);
        gifImg.setOnLongClickListener(imageLongClickListener);
        // 先将内容区域清空
        gifImg.setImageDrawable(null);
        // Clearing these tags drops markers left by the previous message in this reused row.
        gifImg.setTag(null);
        sendTimeTxt.setTag(null);

        // 绑定内容
        picImg.setVisibility(View.VISIBLE);
        gifImg.setVisibility(View.GONE);
        MessageBubbleBinder.bindImageMessage(context, data, picImg,
                gifImg, adapter.showNewMessageTip, progressBar, adapter, imageClickListener);
    }

    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Outside multi-select mode, a tap on the image does nothing in this listener.
            if (adapter.multiSelectMode) {
                ImageMessageHolder.super.handleItemClick(data, position);
            }
        }
    };

    protected View.OnClickListener secretClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Outside multi-select mode, a tap on the tip opens a share panel, but only when the
            // context is a MessageChatActivity.
            if (adapter.multiSelectMode) {
                handleItemClick(data, position);
            } else {
                if (context instanceof MessageChatActivity) {
                    ShareInfoBean infoBean = new ShareInfoBean("",
                            context.getString(R.string.recommend_secret_msg),
                            "http://messenger.example", "");
                    ((MessageChatActivity) context).showShareInfo(infoBean);
                }
            }
        }
    };

    protected View.OnClickListener forwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (adapter.multiSelectMode) {
                handleItemClick(data, position);
            } else {
                // Opens DiscoverSendActivity with info built from the bound message; taps in any
                // other host context are ignored.
                if (context instanceof MessageChatActivity) {
                    DiscoverSendActivity.start(context,
                            ChatMessageUtils.buildDiscoverInfo(data));
                }
            }
        }
    };

    private View.OnLongClickListener imageLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // The super call reaches the base handleItemLongClick directly.
            return ImageMessageHolder.super.handleItemLongClick(data, position);
        }
    };

    @Override
    protected void onBlurProgress(float progress) {
        // 只在进度为0或1时更新透明度
        if (progress == 1 || progress == 0) {
            // Alpha copies progress, so 0 hides the overlay and 1 shows it fully; a value such as
            // 0.5 leaves the previous alpha in place.
            lockContainer.setAlpha(progress);
        }
    }

    @Override
    public void onRecycled() {
        // Nothing is reset while the blur view reports busy. Otherwise the lock icon switches to
        // its unlocked image and the blur is dismissed from point (0, 0).
        if (lockBlurView == null || lockBlurView.isBusy()) {
            return;
        }
        lockIcon.setImageResource(R.drawable.lock_msg_icon_unlock);
        lockBlurView.dismissFromPress(0, 0);
    }

    @Override
    public void hideBadges() {
        super.hideBadges();
        if (data == null) {
            return;
        }
        // A row whose picture is already tagged "big" keeps its current image.
        if (picImg.getTag() != null && picImg.getTag().equals("big")) {
            return;
        }
        ExtMessage extMessage = data.getExtra();
        if (extMessage != null && extMessage instanceof ImageMsg) {
            ImageMsg imgMsg = (ImageMsg) extMessage;
            // GIFs are detected by the mimeType prefix, and a null mimeType counts as a still
            // image.
            boolean isGifImage = imgMsg.mimeType != null && imgMsg.mimeType.startsWith("image/gif");
            if (!isGifImage){
                // An image counts as long when both sides are positive, at least one exceeds 4096,
                // and its long side scaled to a 720 short side reaches 4000 (integer math). E.g.
                // 1000x6000 gives 6000*720/1000 = 4320, so it is long; 3000x5000 gives 1200, so it
                // is not.
                boolean isLongImage = imgMsg.width > 0 && imgMsg.height > 0
                        && (imgMsg.width > 4096 || imgMsg.height > 4096)
                        &&
                        (imgMsg.width > imgMsg.height
                                ?
                                (imgMsg.width * 720 / imgMsg.height >= 4000)
                                :
                                (imgMsg.height * 720 / imgMsg.width >= 4000));

                gifImg.setVisibility(View.GONE);
                if (isLongImage) {
                    // Both branches pass imgMsg.url through AppUtils.addImageSuffix with argument
                    // 1; only the loader differs.
                    MessageBubbleBinder.loadLargeThumbnailInto(AppUtils.addImageSuffix(imgMsg.url,
                                    1),
                            picImg, position, sendTimeTxt);
                } else {
                    MessageBubbleBinder.loadThumbnailInto(AppUtils.addImageSuffix(imgMsg.url,
                            1), picImg, position, sendTimeTxt);
                }
            } else {
                // A GIF taller than twice the screen's long side leaves the GIF view hidden; e.g.
                // with a 2400 px long side the limit is 4800 px.
                if (imgMsg.height > 0 && imgMsg.height > AppEnv.getScreenLongSide() * 2.0F) {
                } else {
                    gifImg.setVisibility(View.VISIBLE);
                    MessageBubbleBinder.bindGifImage(imgMsg, picImg, gifImg, data.getChatId());
                }
            }
        }
    }

    @Override
    public void hideTopStatus() {
        // The null checks let this run before initViews has assigned the views.
        if (picImg != null) {
            picImg.setImageBitmap(null);
        }
        if (gifImg != null) {
            gifImg.setImageBitmap(null);
        }
    }

    @Override
    protected boolean isWhiteBackground() {
        return true;
    }

}
