/*
 * Renders an outgoing text bubble together with its optional parts: a lock overlay that hides the
 * text until unlocked, a converted-font copy of the body, a quoted (reference) message and a
 * forwarded marker. bindMessage lets the base class bind first, then turns each part on or off on
 * every call, so a recycled view keeps nothing from the previous message. toggleFontConvert shows
 * or hides the converted copy and saves the choice on the message as its exchange word, which the
 * next bindMessage reads back. onBlurProgress and onRecycled drive the lock overlay's fade.
 */
package com.cyvabex.im.chat.holder;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FontTextView;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.MessageDto;
import com.cyvabex.im.chat.bean.ShareInfoBean;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.app.BubbleManager;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ToastUtils;

import java.util.ArrayList;

public class RightTextHolder extends MessageViewHolder {

    protected ViewGroup textContainer;
    protected TextView referenceNameText;
    protected TextView referenceDescText;
    protected FontTextView measureText;
    protected FontTextView messageText;
    protected View contentLayout;
    protected ArrayList<String> linkUrls = new ArrayList<>();
    protected TextView forwardText;
    private TextView exchangeText;
    private LinearLayout exchangeLayout;
    /**
     * Width cap applied to every text view here, so the measure copies wrap at the same width as
     * the visible text.
     */
    private int maxTextWidth;
    private TextView secretTipText;
    /**
     * Link taps inside the body are passed to the adapter's showTextInFragment.
     */
    private MessageBubbleBinder.LinkClickCallback linkClickCallback = new MessageBubbleBinder.LinkClickCallback() {
        @Override
        public void onLinkClick(String url) {
            adapter.showTextInFragment(url);
        }
    };
    /**
     * Plain taps on the text or bubble do nothing unless the adapter is in multi-select mode;
     * RightTextHolder.super calls the base class's handler directly.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adapter.multiSelectMode) {
                RightTextHolder.super.handleItemClick(data, position);
            }
        }
    };
    /**
     * Returns true so the long press is consumed after the base handler runs.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            RightTextHolder.super.handleItemLongClick(data, position);
            return true;
        }
    };
    /**
     * Bound to the secret tip: in multi-select mode the tap selects the item; otherwise it opens
     * share info with the recommend-secret text, but only when the context is a
     * MessageChatActivity.
     */
    protected View.OnClickListener secretClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adapter.multiSelectMode) {
                handleItemClick(data, position);
            } else {
                if(context instanceof MessageChatActivity) {
                    String about = context.getString(R.string.recommend_secret_msg);
                    String url = "http://share.example";
                    ShareInfoBean shareInfoBean = new ShareInfoBean("", about, url, "");
                    ((MessageChatActivity)context).showShareInfo(shareInfoBean);
                }
            }
        }
    };

    public RightTextHolder(Context context, LayoutInflater inflater, ViewGroup parent, MessageChatAdapter adapter) {
        super(R.layout.holder_right_text, context, inflater, parent, adapter);
    }

    /**
     * Same layout as the other constructor; magicMsg is only forwarded to the base constructor.
     */
    public RightTextHolder(Context context, LayoutInflater inflater, ViewGroup parent, MessageChatAdapter adapter, boolean magicMsg) {
        super(R.layout.holder_right_text, context, inflater, parent, adapter, magicMsg);
    }

    @Override
    public void initViews() {
        // The base views are found first; this method then adds the text-specific ones.
        super.initViews();
        textContainer = itemView.findViewById(R.id.text_layout);
        messageText = itemView.findViewById(R.id.msg_txt);
        measureText = itemView.findViewById(R.id.measure_txt);
        // Example: a 1080 px short side at a density where 78 dp is 234 px gives a cap of 846 px.
        maxTextWidth = AppEnv.getScreenShortSide() - DisplayUtils.dpToPxDefault(78.0f);
        messageText.setMaxWidth(maxTextWidth);
        measureText.setMaxWidth(maxTextWidth);
        setStatusImage((ImageView) itemView.findViewById(R.id.msg_status));
        contentLayout = itemView.findViewById(R.id.content_layout);

        // Lets the bubble and the text take the long presses and focus they are bound to in
        // bindMessage.
        contentLayout.setLongClickable(true);
        contentLayout.setFocusable(true);
        messageText.setLongClickable(true);
        messageText.setFocusable(true);

        // On one exact manufacturer, model and release, the measure text drops extra line spacing
        // (extra 0, multiplier 1); all other devices keep the layout's spacing.
        if ("HUAWEI".equals(Build.MANUFACTURER) && "FIG-AL00".equals(Build.MODEL)
                && "8.0.0".equals(Build.VERSION.RELEASE)) {
            measureText.setLineSpacing(0f, 1f);
        }

        forwardText = itemView.findViewById(R.id.measure_forward_text);
        // When a quote is shown, these copies are set INVISIBLE, so they occupy the quoted text's
        // space without drawing it.
        referenceNameText = itemView.findViewById(R.id.measure_reference_name);
        referenceDescText = itemView.findViewById(R.id.measure_reference_desc);
        referenceNameText.setMaxWidth(maxTextWidth);
        referenceDescText.setMaxWidth(maxTextWidth);

        // Lock overlay pieces; the blur view is given the view that lies behind it.
        lockContainer = itemView.findViewById(R.id.strach_layout);
        lockBlurView = itemView.findViewById(R.id.lock_blur);
        lockBlurView.setLockBackView(itemView.findViewById(R.id.lock_blur_background));

        exchangeText = itemView.findViewById(R.id.exchange_msg_txt);
        exchangeText.setMaxWidth(maxTextWidth);
        exchangeLayout = itemView.findViewById(R.id.exchange_layout);

        secretTipText = itemView.findViewById(R.id.secret_tip_txt);
    }

    @Override
    public void bindMessage(ChatMessage msg, int position) {
        // The base class binds first; the steps below then set the parts specific to text bubbles.
        super.bindMessage(msg, position);
        // A lock type above 0 hides the content behind the blur overlay.
        if (msg.getMsgLockType() > 0) {
            lockContainer.setVisibility(View.VISIBLE);
            lockBlurView.reset();
            lockContainer.setAlpha(1.0f);
            // Alpha 0.01 instead of GONE keeps the text, status and time laid out at full size
            // under the overlay; onBlurProgress later sets them to 1 minus the progress.
            messageText.setAlpha(0.01f);
            statusImg.setAlpha(0.01f);
            sendTimeTxt.setAlpha(0.01f);
            lockIcon.setImageResource(R.drawable.lock_msg_icon);
            lockIcon.setOnClickListener(lockToggleListener);
            lockBlurView.setmOnclickListener(unlockClickListener);
            lockBlurView.setSpreadListener(lockListener);
            lockIcon.setOnLongClickListener(longClickListener);

            // The secret tip shows only when this chat's id is in ChatManager's blockedIds; it
            // then takes the same long press as the bubble and opens the share prompt on tap.
            if(ChatManager.getInstance().blockedIds.contains(msg.getChatId())) {
                secretTipText.setVisibility(View.VISIBLE);
                secretTipText.setOnLongClickListener(longClickListener);
                secretTipText.setOnClickListener(secretClickListener);
            } else {
                secretTipText.setVisibility(View.GONE);
            }

            // A locked message never shows the converted-font copy.
            exchangeLayout.setVisibility(View.GONE);
        } else {
           secretTipText.setVisibility(View.GONE);

            messageText.setAlpha(1.0f);
            statusImg.setAlpha(1.0f);
            sendTimeTxt.setAlpha(1.0f);
            lockContainer.setVisibility(View.GONE);

            // The stored exchange word picks the converted typeface: "z" uses the Zawgyi typeface
            // and "u" uses the Myanmar one; any other value, including "", hides the copy.
            if ("z".equals(msg.getExchangeWord())) {
                exchangeLayout.setVisibility(View.VISIBLE);
                exchangeText.setTypeface(FriendiumApplication.getZawgyiTypeface());
                StickerTextHelper.setStickerText(exchangeText, StringUtils.emptyIfNull(msg.getBody()));
            } else if ("u".equals(msg.getExchangeWord())) {
                exchangeLayout.setVisibility(View.VISIBLE);
                exchangeText.setTypeface(FriendiumApplication.getMyanmarTypeface());
                StickerTextHelper.setStickerText(exchangeText, StringUtils.emptyIfNull(msg.getBody()));
            } else {
                exchangeLayout.setVisibility(View.GONE);
            }
        }

        // A non-zero resource id from the binder is used directly; 0 means the theme has no
        // resource, so BubbleManager sets the background instead.
        int res = MessageBubbleBinder.getBubbleBackground(false, msg.getThemeStyle());
        if (res != 0) {
            contentLayout.setBackgroundResource(res);
        } else {
            BubbleManager.setBubbleBackground(contentLayout, false, msg.getThemeStyle());
        }

        // reference
        if(msg.getIsForward() == 0) {
            // Only non-forwarded messages can show a quote; forwarded ones take the else branch
            // further down.
            forwardText.setVisibility(View.GONE);

            if(msg.getParsedContent() != null) {
                MessageDto parsedContent = msg.getParsedContent();

                referenceLayout.setVisibility(View.VISIBLE);
                // Bottom padding separates the quote from the text below it.
                referenceLayout.setPadding(0, 0, 0, spacingMedium);
                referenceBgLayout.setVisibility(View.VISIBLE);
                // The quote's background is tagged with the quoted message's sequence before
                // setupReferenceListeners runs.
                referenceBgLayout.setTag(msg.getParsedContent().sequence);
                setupReferenceListeners();

                // The same "@"-prefixed sender name feeds both the visible quote and its measure
                // copy.
                String senderName = "@" + MessageBubbleBinder.getSenderName(adapter.chatType, adapter.chatId, parsedContent);

                MessageBubbleBinder.bindReferenceContent(
                        senderName, adapter.chatType, adapter.chatId,
                        parsedContent, referenceNameTxt, referenceTxt, referenceImg, referencePlayIcon, referenceDurationTxt
                );

                // INVISIBLE, not GONE: the copies keep their space, so the bubble is sized to fit
                // the quote without drawing it twice.
                referenceNameText.setVisibility(View.INVISIBLE);
                referenceDescText.setVisibility(View.INVISIBLE);

                referenceNameText.setText(senderName);
                referenceDescText.setText(parsedContent.getDisplayText(false));
                // Tag "1" records that this holder last showed a quote; the no-quote branch reads
                // it back.
                referenceLayout.setTag(String.valueOf(1));
            } else {
                referenceLayout.setVisibility(View.GONE);
                referenceBgLayout.setVisibility(View.GONE);
                // The tag is read before it is cleared: if the previous bind showed a quote, the
                // bubble is asked to lay out again without it.
                Object tag = referenceLayout.getTag();
                referenceNameText.setVisibility(View.GONE);
                referenceDescText.setVisibility(View.GONE);

                referenceNameText.setText("");
                referenceDescText.setText("");
                if(tag != null && "1".equals(tag)) {
                    contentLayout.requestLayout();
                }
                referenceLayout.setTag(null);
            }
        } else {
            // A forwarded message keeps the forward text's space but does not draw it, and it
            // hides every quote view.
            forwardText.setVisibility(View.INVISIBLE);
            referenceLayout.setVisibility(View.GONE);
            referenceBgLayout.setVisibility(View.GONE);
            referenceNameText.setVisibility(View.GONE);
            referenceDescText.setVisibility(View.GONE);
            referenceNameText.setText("");
            referenceDescText.setText("");
        }

        // Listeners are set on every bind; they read the holder's current data and position fields
        // when fired.
        messageText.setOnLongClickListener(longClickListener);
        messageText.setOnClickListener(clickListener);
        contentLayout.setOnLongClickListener(longClickListener);
        contentLayout.setOnClickListener(clickListener);

        // Fills the body text and its measure copy; link taps go to linkClickCallback.
        MessageBubbleBinder.bindTextMessage(true, textContainer, context, msg, messageText, measureText, linkUrls, linkClickCallback);
        updateStatusIcon(msg);
    }

    @Override
    public void onScrollOffset(int scrollDx, int screenWidth) {
        // Reapplies the BubbleManager background only when the theme style lies between scrollDx
        // and screenWidth inclusive and has no resource background; otherwise the bubble keeps its
        // bound background.
        if(data != null && data.getThemeStyle() >= scrollDx && data.getThemeStyle() <= screenWidth) {
            int customBg = MessageBubbleBinder.getBubbleBackground(false, data.getThemeStyle());
            if(customBg == 0) {
                BubbleManager.setBubbleBackground(contentLayout, false, data.getThemeStyle());
            }
        }
    }

    public void toggleFontConvert() {
        if(data == null) {
            return;
        }
        // A locked bubble cannot be converted, so the user gets a failure toast instead.
        if (lockContainer.getVisibility() == View.VISIBLE) {
            ToastUtils.showShortToast(R.string.failed_to_convert_font);
            return;
        }

        // if exchange text has been show
        if (exchangeLayout.getVisibility() == View.VISIBLE) {
            // When the converted copy is showing, the toggle hides it and clears the exchange
            // word, so later binds keep it hidden.
            exchangeLayout.setVisibility(View.GONE);
            data.setExchangeWord("");
            // Meet mode saves to ChatDataStore; every other chat saves to ChatStore.
            if (!adapter.isMeetMode) {
                ChatStore.getInstance().updateMessage(data);
            }else {
                ChatDataStore.getInstance().updateMessage(data);
            }
            return;
        }

        String content = data.body;
        // An empty body leaves nothing to convert, and nothing is saved.
        if (TextUtils.isEmpty(content)) return;
        Typeface toggleType = null;

        Typeface curTypeface = messageText.getTypeface();
        // If the text currently uses the other typeface, the copy is drawn in Zawgyi and marked
        // "z"; otherwise it is drawn in the Myanmar typeface and marked "u". These are the same
        // pairs that bindMessage maps back.
        boolean isZCurrType = messageText.isOtherTypeface(curTypeface);
        if (isZCurrType) {
            data.setExchangeWord("z");
            toggleType = FriendiumApplication.getZawgyiTypeface();
        } else {
            data.setExchangeWord("u");
            toggleType = FriendiumApplication.getMyanmarTypeface();
        }

        exchangeLayout.setVisibility(View.VISIBLE);
        exchangeText.setTypeface(toggleType);
        StickerTextHelper.setStickerText(exchangeText, content);

        // Saving the exchange word lets bindMessage restore the copy when this message is bound
        // again.
        if (!adapter.isMeetMode) {
            ChatStore.getInstance().updateMessage(data);
        }else {
            ChatDataStore.getInstance().updateMessage(data);
        }
    }

    @Override
    protected void onBlurProgress(float value) {
        // Each view fades opposite to the blur: a progress of 0.25 gives alpha 0.75.
        messageText.setAlpha(1.0f - value);
        statusImg.setAlpha(1.0f - value);
        sendTimeTxt.setAlpha(1.0f - value);
    }

    @Override
    public void onRecycled() {
        // Acts only when the blur view is not busy: it sets the unlocked icon and calls
        // dismissFromPress at point (0, 0).
        if (lockBlurView != null && !lockBlurView.isBusy()) {
            lockIcon.setImageResource(R.drawable.lock_msg_icon_unlock);
            lockBlurView.dismissFromPress(0.0f, 0.0f);
        }
    }

    /** Lets the text of the selected message be selected and copied. */
    public void showTextSelection() {
        messageText.setTextIsSelectable(true);
    }
}
