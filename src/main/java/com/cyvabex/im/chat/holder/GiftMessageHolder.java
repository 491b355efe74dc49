/*
 * Renders a gift message row. initViews looks up the text, icon and bubble views once and caps the
 * label width, then bindMessage fills them from a GiftMsg extra each time the row is bound. The
 * label, icon placeholder and bubble border are chosen from the gift's type, its sender count and
 * whether a gift object is attached, with type 0 meaning the small style. A bubble tap and an item
 * click both end in adapter.refreshFragment, while long presses are consumed and do nothing else.
 */
package com.cyvabex.im.chat.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FontTextView;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.GiftMsg;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ThemeUtils;

/**
 * 礼物消息
 */
public class GiftMessageHolder extends MessageViewHolder {

    /**
     * Holds the gift label; initViews makes it neither focusable nor long-clickable, so touches
     * land on contentLayout instead.
     */
    protected FontTextView messageText;

    private MLDraweeView giftIcon;

    protected View contentLayout;

    /**
     * Maximum label width in pixels, computed once per holder in initViews.
     */
    private int maxTextWidth;

    @Override
    public void onItemClick(ChatMessage data, int position) {
        // Item clicks reuse handleItemClick, so they refresh the adapter's fragment just like a
        // bubble tap.
        handleItemClick(data, position);
    }

    @Override
    public boolean handleLongPress(Object data, int position) {
        // The cast assumes data is a ChatMessage, and any other type throws ClassCastException.
        // handleItemLongClick returns true, so the press is reported as handled.
        return handleItemLongClick((ChatMessage) data, position);
    }

    public GiftMessageHolder(Context context, LayoutInflater inflater, ViewGroup parent, MessageChatAdapter adapter) {
        super(R.layout.holder_right_gift, context, inflater, parent, adapter);
    }

    @Override
    public void initViews() {
        super.initViews();
        messageText = itemView.findViewById(R.id.msg_txt);
        giftIcon = itemView.findViewById(R.id.gift_icon);
        // The screen's short side minus 78dp and 90dp of reserved space; e.g. a 1080 px short side
        // at 3x density gives 1080 - 234 - 270 = 576 px.
        maxTextWidth = AppEnv.getScreenShortSide() - DisplayUtils.dpToPxDefault(78.0F) - DisplayUtils.dpToPxDefault(90.0F);
        messageText.setMaxWidth(maxTextWidth);
        contentLayout = itemView.findViewById(R.id.content_layout);

        // The bubble, not the text inside it, takes focus and long presses.
        contentLayout.setFocusable(true);
        contentLayout.setLongClickable(true);
        messageText.setFocusable(false);
        messageText.setLongClickable(false);
    }

    @Override
    public void bindMessage(ChatMessage msg, int position) {
        super.bindMessage(msg, position);
        ExtMessage ext = msg.getExtra();
        // A null or non-gift extra skips every text, icon and background update, so a reused row
        // keeps what its previous bind set; only the click listener is still attached.
        if (ext != null && ext instanceof GiftMsg) {
            GiftMsg giftMsg = (GiftMsg) ext;
            // With more than one sender the label gets " x " and the sender count appended. An empty displayText falls
            // back to a string chosen by type: type 0 is the small gift, any other value the
            // luxury one.
            if (giftMsg.senderCount > 1) {
                if (TextUtils.isEmpty(giftMsg.displayText)) {
                    if (giftMsg.type == 0) {
                        // E.g. type 0 with senderCount 3 and no displayText shows the small-gift
                        // string followed by " x 3".
                        messageText.setText(AppEnv.getAppContext().getResources().getString(R.string.send_small_gift) + " x " + giftMsg.senderCount);
                    } else {
                        messageText.setText(AppEnv.getAppContext().getResources().getString(R.string.send_luxury_gift) + " x " + giftMsg.senderCount);
                    }
                } else {
                    messageText.setText(StringUtils.emptyIfNull(giftMsg.displayText) + " x " + giftMsg.senderCount);
                }
            } else {
                // A count of 1 or less, including 0, shows the label with no multiplier.
                if (TextUtils.isEmpty(giftMsg.displayText)) {
                    if (giftMsg.type == 0) {
                        messageText.setText(R.string.send_small_gift);
                    } else {
                        messageText.setText(R.string.send_luxury_gift);
                    }
                } else {
                    messageText.setText(StringUtils.emptyIfNull(giftMsg.displayText));
                }
            }

            // These defaults serve type 0: the small border and the small placeholder. Any nonzero
            // type switches to the middle border and a middle placeholder that depends on dark
            // mode.
            int contentResId = R.drawable.border_gift_small;
            int giftHolder = R.drawable.gift_picker_small_default;
            if (giftMsg.gift != null) {
                if (giftMsg.type != 0) {
                    if (ThemeUtils.isDarkMode()) {
                        giftHolder = R.drawable.gift_picker_middle_default_black;
                    } else {
                        giftHolder = R.drawable.gift_picker_middle_default;
                    }
                    contentResId = R.drawable.border_gift_middle;
                }
                // A non-null local path is loaded in preference to the cover URL; in both calls
                // giftHolder is passed as the placeholder.
                if (giftMsg.gift.localPath != null) {
                    FrescoUtils.loadUrlOrResource(giftMsg.gift.localPath, giftHolder, giftIcon);
                } else {
                    FrescoUtils.loadUrlWithPlaceholder(giftMsg.gift.getCoverUrl(), giftHolder, giftIcon);
                }
            } else {
                // Without a gift object nothing is loaded, and the placeholder drawable itself
                // becomes the icon.
                if (giftMsg.type == 0) {
                    giftIcon.setImageResource(R.drawable.gift_picker_small_default);
                } else {
                    if (ThemeUtils.isDarkMode()) {
                        giftIcon.setImageResource(R.drawable.gift_picker_middle_default_black);
                    } else {
                        giftIcon.setImageResource(R.drawable.gift_picker_middle_default);
                    }
                    contentResId = R.drawable.border_gift_middle;
                }
            }

            contentLayout.setBackgroundResource(contentResId);
        }
        // Attached on every bind, even when the extra is not a GiftMsg.
        contentLayout.setOnClickListener(clickListener);
    }

    @Override
    public void handleItemClick(ChatMessage data, int position) {
        // The adapter reference may be null, so the refresh is guarded.
        if (adapter != null) {
            adapter.refreshFragment();
        }
    }

    @Override
    public boolean handleItemLongClick(ChatMessage data, int position) {
        // Does nothing and returns true, so the long press counts as handled.
        return true;
    }

    /**
     * Bubble tap handler. It has the same effect as handleItemClick but does not use the bound
     * message.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (adapter != null) {
                adapter.refreshFragment();
            }
        }
    };
}
