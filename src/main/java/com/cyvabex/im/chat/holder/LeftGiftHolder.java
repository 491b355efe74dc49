/*
 * Shows an incoming gift message as a text label plus a gift icon inside a bordered bubble.
 * initViews caps the label width once from the screen's short side. bindMessage sets the label,
 * icon and border only when the message extra is a GiftMsg, but it attaches the bubble click
 * listener in every case. A bubble click, onItemClick and handleItemClick all just ask the adapter
 * to refresh its fragment. Long presses, through handleLongPress or handleItemLongClick, are
 * consumed with true and no other action.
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

public class LeftGiftHolder extends MessageViewHolder {

    private MLDraweeView giftIcon;
    protected FontTextView messageText;
    protected View contentLayout;

    /**
     * Label width limit in pixels, computed once per holder in initViews.
     */
    private int maxTextWidth;

    public LeftGiftHolder(Context context, LayoutInflater inflater,
                          ViewGroup container, MessageChatAdapter mAdapter) {
        super(R.layout.holder_left_gift, context, inflater, container, mAdapter);
    }

    @Override
    public void onItemClick(ChatMessage item, int position){
        // Dispatches to this class's handleItemClick override, which only refreshes the adapter's
        // fragment.
        handleItemClick(item, position);
    }

    @Override
    public boolean handleLongPress(Object item, int position) {
        // The cast assumes the item is a ChatMessage. The override below always returns true.
        return handleItemLongClick((ChatMessage) item, position);
    }

    @Override
    public void initViews() {
        super.initViews();

        messageText = itemView.findViewById(R.id.msg_txt);
        giftIcon = itemView.findViewById(R.id.gift_icon);
        // Screen short side minus 78 dp and 90 dp of margins. For example, a 1080 px side at 3 px
        // per dp gives 1080 - 234 - 270 = 576 px.
        maxTextWidth = AppEnv.getScreenShortSide()
                - DisplayUtils.dpToPxDefault(78.0F) - DisplayUtils.dpToPxDefault(90.0F);
        messageText.setMaxWidth(maxTextWidth);

        contentLayout = itemView.findViewById(R.id.content_layout);
        contentLayout.setFocusable(true);
        contentLayout.setLongClickable(true);

        // The text stays non-focusable and non-long-clickable, leaving both roles to contentLayout
        // set just above.
        messageText.setFocusable(false);
        messageText.setLongClickable(false);
    }

    @Override
    public void bindMessage(ChatMessage message, int position) {
        super.bindMessage(message, position);

        ExtMessage extMessage = message.getExtra();
        // Extras of any other type skip the label, icon and border, so those keep whatever the
        // previous bind left.
        if (extMessage != null && extMessage instanceof GiftMsg) {
            GiftMsg giftMsg = (GiftMsg) extMessage;

            // With more than one sender the label gets " x " and the sender count appended. An empty
            // displayText falls back to the small gift string for type 0 and to the luxury string
            // for any other type.
            if (giftMsg.senderCount > 1) {
                // For example, senderCount 3, type 0 and empty displayText gives the small gift
                // string followed by " x 3".
                if (TextUtils.isEmpty(giftMsg.displayText)) {
                    if (giftMsg.type == 0) {
                        messageText.setText(AppEnv.getAppContext().getResources()
                                .getString(R.string.send_small_gift) + " x " + giftMsg.senderCount);
                    } else {
                        messageText.setText(AppEnv.getAppContext().getResources()
                                .getString(R.string.send_luxury_gift) + " x " + giftMsg.senderCount);
                    }
                } else {
                    messageText.setText(StringUtils.emptyIfNull(giftMsg.displayText) + " x " + giftMsg.senderCount);
                }
            } else {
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

            // Starts with the small border. Any nonzero type switches it to the middle border in
            // both branches below.
            int backResId = R.drawable.border_gift_small;
            if (giftMsg.gift != null) {
                // Placeholder while loading: small for type 0, otherwise a middle icon chosen by
                // dark or light theme.
                int defaultIconResId = R.drawable.gift_picker_small_default;
                if (giftMsg.type != 0) {
                    if (ThemeUtils.isDarkTheme()) {
                        defaultIconResId = R.drawable.gift_picker_middle_default_black;
                    } else {
                        defaultIconResId = R.drawable.gift_picker_middle_default;
                    }
                    backResId = R.drawable.border_gift_middle;
                }

                // A non-null local path is loaded in preference to the gift's cover URL.
                if (giftMsg.gift.localPath != null) {
                    FrescoUtils.loadUrlOrResource(giftMsg.gift.localPath, defaultIconResId, giftIcon);
                } else {
                    FrescoUtils.loadUrlWithPlaceholder(giftMsg.gift.getCoverUrl(), defaultIconResId, giftIcon);
                }
            } else {
                // With no gift object, the default icon is set straight from resources using the
                // same type and theme rules.
                if (giftMsg.type == 0) {

                    giftIcon.setImageResource(R.drawable.gift_picker_small_default);
                } else {
                    if (ThemeUtils.isDarkTheme()) {
                        giftIcon.setImageResource(R.drawable.gift_picker_middle_default_black);
                    } else {
                        giftIcon.setImageResource(R.drawable.gift_picker_middle_default);
                    }
                    backResId = R.drawable.border_gift_middle;
                }
            }
            contentLayout.setBackgroundResource(backResId);
        }
        // Set on every bind, whatever the extra type.
        contentLayout.setOnClickListener(clickListener);

    }

    //内容区域点击事件监听
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The adapter null check keeps clicks harmless if no adapter was given.
            if(adapter != null){
                adapter.refreshFragment();
            }
        }
    };

    //chat点击事件处理
    @Override
    public void handleItemClick(ChatMessage message, int position){
        if(adapter != null){
            adapter.refreshFragment();
        }
    }

    @Override
    public boolean handleItemLongClick(ChatMessage message, int position){
        // Consumes every long press without calling the base handler.
        return true;
    }

}
