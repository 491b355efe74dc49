/*
 * Renders an incoming text message: the body, an optional quoted reference, an optional second
 * copy of the body in a different Myanmar typeface, link colouring for banner extras, and a lock
 * overlay. initViews caches the views and caps every text width at the screen's short side minus
 * 78dp. bindMessage sets the lock state, the exchange copy from the message's exchange word, the
 * bubble, the reference views and the text colour. It then hands body layout to
 * MessageBubbleBinder.bindTextMessage together with a hidden measuring view. toggleTranslation
 * flips the exchange copy and stores the new exchange word through ChatStore, or ChatDataStore in
 * meet mode.
 */
package com.cyvabex.im.chat.holder;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FontTextView;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.MessageDto;
import com.cyvabex.im.chat.extra.BannerMsg;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.app.BubbleManager;
import com.cyvabex.im.main.ui.setting.ThemeSettingActivity;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ToastUtils;

import java.util.ArrayList;

public class LeftTextHolder extends MessageViewHolder {
    protected FontTextView msgText; // 消息体
    /**
     * Shares the visible text's maximum width, so measurements taken on it match the text actually
     * shown.
     */
    protected FontTextView measureText; //用于测量的mtext

    protected View contentLayout;   // 全部内容的布局

    /**
     * The same list instance is handed to bindTextMessage on every bind.
     */
    protected ArrayList<String> pictureUrls = new ArrayList<>();

    private TextView forwardText;   // 该消息是转发消息
    private TextView referenceName; // 引用文字
    private TextView referenceDesc; // 引用内容

    private int maxTextWidth;

    private TextView exchangeMsgText;
    private LinearLayout exchangeLayout;


    public LeftTextHolder(Context context, LayoutInflater inflater, ViewGroup parent, MessageChatAdapter adapter) {
        super(R.layout.holder_left_text, context, inflater, parent, adapter);
    }

    public LeftTextHolder(Context context, LayoutInflater inflater, ViewGroup parent, MessageChatAdapter adapter, boolean isMeet){
        super(R.layout.holder_left_text, context, inflater, parent, adapter, isMeet);
    }

    @Override
    public void initViews() {
        super.initViews();

        msgText = itemView.findViewById(R.id.msg_txt);
        measureText = itemView.findViewById(R.id.measure_txt);

        // For example, a short side of 1080px at a density where 78dp is 234px gives a maximum
        // width of 846px.
        maxTextWidth = AppEnv.getScreenShortSide() - DisplayUtils.dpToPxDefault(78);
        msgText.setMaxWidth(maxTextWidth);

        measureText.setMaxWidth(maxTextWidth);

        contentLayout = itemView.findViewById(R.id.content_layout);

        contentLayout.setFocusable(true);
        contentLayout.setLongClickable(true);
        msgText.setFocusable(true);
        msgText.setLongClickable(true);
        // On one specific manufacturer, model and release, the measuring view's line spacing is
        // set to no extra and multiplier 1, overriding the layout.
        if("HUAWEI".equals(Build.MANUFACTURER) && "FIG-AL00".equals(Build.MODEL) && "8.0.0".equals(Build.VERSION.RELEASE)){
            measureText.setLineSpacing(0, 1);
        }

        // These views use measure_ ids and are filled with the same reference text as the visible
        // reference views in bindMessage.
        forwardText = itemView.findViewById(R.id.measure_forward_text);
        referenceName = itemView.findViewById(R.id.measure_reference_name);
        referenceDesc = itemView.findViewById(R.id.measure_reference_desc);
        referenceName.setMaxWidth(maxTextWidth);
        referenceDesc.setMaxWidth(maxTextWidth);

        lockContainer = itemView.findViewById(R.id.strach_layout);
        lockBlurView = itemView.findViewById(R.id.lock_blur);
        lockBlurView.setLockBackView(itemView.findViewById(R.id.lock_blur_background));

        exchangeMsgText = itemView.findViewById(R.id.exchange_msg_txt);
        exchangeMsgText.setMaxWidth(maxTextWidth);

        exchangeLayout = itemView.findViewById(R.id.exchange_layout);
    }

    @Override
    public void bindMessage(ChatMessage msg, int position) {
        super.bindMessage(msg, position);

        // A locked message fades the body and time to 0.01 instead of 0, and always hides the
        // exchange copy.
        if (msg.getMsgLockType() > 0) {
            lockContainer.setVisibility(View.VISIBLE);
            lockBlurView.reset();
            lockContainer.setAlpha(1f);
            msgText.setAlpha(0.01f);
            sendTimeTxt.setAlpha(0.01f);
            lockIcon.setImageResource(R.drawable.lock_msg_icon);
            lockIcon.setOnClickListener(lockToggleListener);
            lockBlurView.setmOnclickListener(unlockClickListener);
            lockBlurView.setSpreadListener(lockListener);
            lockIcon.setOnLongClickListener(longClickListener);

            exchangeLayout.setVisibility(View.GONE);
        } else {
            msgText.setAlpha(1f);
            sendTimeTxt.setAlpha(1f);
            lockContainer.setVisibility(View.GONE);

            // Exchange word "z" shows the body in the Zawgyi typeface and "u" in the Myanmar
            // typeface; a null body becomes empty. Any other word clears and hides the copy.
            if ("z".equals(msg.getExchangeWord())) {
                exchangeLayout.setVisibility(View.VISIBLE);
                exchangeMsgText.setTypeface(FriendiumApplication.getZawgyiTypeface());
                StickerTextHelper.setStickerText(exchangeMsgText, StringUtils.emptyIfNull(msg.getBody()));
            } else if ("u".equals(msg.getExchangeWord())) {
                exchangeLayout.setVisibility(View.VISIBLE);
                exchangeMsgText.setTypeface(FriendiumApplication.getMyanmarTypeface());
                StickerTextHelper.setStickerText(exchangeMsgText, StringUtils.emptyIfNull(msg.getBody()));
            } else {
                exchangeMsgText.setText("");
                exchangeLayout.setVisibility(View.GONE);
            }
        }

        // A nonzero resource id is applied as the background directly. Id 0 makes BubbleManager
        // draw the themed bubble instead.
        int bubbleId = MessageBubbleBinder.getBubbleBackground(true, msg.getThemeStyle());
        if (bubbleId != 0) {
            contentLayout.setBackgroundResource(bubbleId);
        } else {
            BubbleManager.setBubbleBackground(contentLayout, true, msg.getThemeStyle());
        }

        // A forward flag of 0 shows a reference only when parsed content exists. Forwarded
        // messages keep forwardText INVISIBLE, so it still takes space, and clear every reference
        // view.
        if (msg.getIsForward() == 0) {
            forwardText.setVisibility(View.GONE);

            if (msg.getParsedContent() != null) {
                MessageDto content = msg.getParsedContent();
                referenceLayout.setVisibility(View.VISIBLE);
                referenceLayout.setPadding(0, 0, 0, spacingMedium);

                referenceBgLayout.setVisibility(View.VISIBLE);
                // Tags the reference background with the quoted message's sequence, for the
                // listeners set up next.
                referenceBgLayout.setTag(msg.getParsedContent().sequence);
                setupReferenceListeners();

                //显示对应关系
                String userRemark = "@" + MessageBubbleBinder.getSenderName(adapter.chatType, adapter.chatId, content);
                MessageBubbleBinder.bindReferenceContent(userRemark, adapter.chatType, adapter.chatId, content, referenceNameTxt, referenceTxt, referenceImg, referencePlayIcon, referenceDurationTxt);

                referenceName.setText(userRemark);
                referenceDesc.setText(content.getDisplayText(true));
            } else {
                referenceLayout.setVisibility(View.GONE);
                referenceBgLayout.setVisibility(View.GONE);
                referenceName.setText("");
                referenceDesc.setText("");
            }

        } else {
            forwardText.setVisibility(View.INVISIBLE);
            referenceLayout.setVisibility(View.GONE);
            referenceBgLayout.setVisibility(View.GONE);
            referenceName.setText("");
            referenceDesc.setText("");
        }

        ExtMessage extra = msg.getExtra();
        // Counts as a link only for a BannerMsg of type 1 with non-null data and either jumpType >
        // 0 or a non-empty url. For example, type 1 with jumpType 0 and url "" keeps the normal
        // text colour.
        boolean hasLink = (extra != null && extra instanceof BannerMsg)
                && (((BannerMsg) extra).type == 1)
                && (((BannerMsg) extra).data != null)
                && ((((BannerMsg) extra).data.jumpType > 0) || !TextUtils.isEmpty(((BannerMsg) extra).data.url));
        if (hasLink) {
            msgText.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.link_color));
        } else {
            msgText.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.msg_text_color));
        }

        msgText.setOnLongClickListener(longClickListener);

        contentLayout.setOnLongClickListener(longClickListener);
        contentLayout.setOnClickListener(clickListener);
        msgText.setOnClickListener(clickListener);

        // Body binding passes false and null as the first two arguments, the measuring view, the
        // shared URL list and the translate callback.
        MessageBubbleBinder.bindTextMessage(false, null, context, msg, msgText, measureText, pictureUrls, translateCallback);
    }

    /**
     * Link clicks from the bound text forward the clicked body to the adapter's
     * showTextInFragment.
     */
    private MessageBubbleBinder.LinkClickCallback translateCallback = new MessageBubbleBinder.LinkClickCallback() {
        @Override
        public void onLinkClick(String body) {
            adapter.showTextInFragment(body);
        }
    };

    @Override
    public void onScrollOffset(int start, int end) {
        // Re-applies the bubble only when the theme style lies in start..end inclusive, and only
        // for drawn bubbles (resource id 0); resource backgrounds stay as bound.
        if (data != null && data.getThemeStyle() >= start && data.getThemeStyle() <= end) {
            int bubbleId = MessageBubbleBinder.getBubbleBackground(true, data.getThemeStyle());
            if (bubbleId == 0)
                BubbleManager.setBubbleBackground(contentLayout, true, data.getThemeStyle());
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In multi-select mode a tap toggles selection instead of following a link.
            if (adapter.multiSelectMode) {
                handleItemClick(data, position);
                return;
            }

            if (data == null) {
                return;
            }

            ExtMessage extraData = data.getExtra();
            if (extraData == null || !(extraData instanceof BannerMsg)) {
                return;
            }
            BannerMsg extra = (BannerMsg) extraData;
            // A non-empty url takes priority and opens in MLWebViewActivity with user info
            // appended. Otherwise jumpType 1 opens theme settings, 2 navigates through ARouter,
            // and any other value does nothing.
            if (extra.type == 1 && extra.data != null) {
                if (!TextUtils.isEmpty(extra.data.url)) {
                    String url = MLWebViewActivity.appendUserInfo(extra.data.url);
                    MLWebViewActivity.openUrl(url, context);
                } else if (extra.data.jumpType == 1) {
                    ThemeSettingActivity.start(context, 1);
                } else if (extra.data.jumpType == 2) {
                    ARouter.getInstance().build("/cyvabex_frienduim/signing_group").navigation(context);
                }
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            handleItemLongClick(data, position);
            // Always reports the long press as consumed.
            return true;
        }
    };

    public void toggleTranslation() {
        if (data == null) {
            return;
        }

        // A locked message shows a failure toast and leaves its exchange word unchanged.
        if (lockContainer.getVisibility() == View.VISIBLE) {
            ToastUtils.showShortToast(R.string.failed_to_convert_font);
            return;
        }

        // If the copy is already shown, this call turns it off: the word is set to "" and stored,
        // so later binds hide the copy too.
        if (exchangeLayout.getVisibility() == View.VISIBLE) {
            data.setExchangeWord("");
            exchangeLayout.setVisibility(View.GONE);

            if (!adapter.isMeetMode) {
                ChatStore.getInstance().updateMessage(data);
            } else {
                ChatDataStore.getInstance().updateMessage(data);
            }

            return;
        }

        String body = data.body;
        if (TextUtils.isEmpty(body)) {
            return;
        }

        // The current body typeface decides the direction: isOtherTypeface true stores "z" with
        // Zawgyi, otherwise "u" with Myanmar. This is the same mapping bindMessage reads, so the
        // choice survives rebinding.
        Typeface typeface = msgText.getTypeface();
        if (msgText.isOtherTypeface(typeface)) {
            // myanmar convert to z
            data.setExchangeWord("z");
            exchangeMsgText.setTypeface(FriendiumApplication.getZawgyiTypeface());
        } else {
            // z convert to myanmar
            data.setExchangeWord("u");
            exchangeMsgText.setTypeface(FriendiumApplication.getMyanmarTypeface());
        }

        exchangeLayout.setVisibility(View.VISIBLE);
        StickerTextHelper.setStickerText(exchangeMsgText, body);

        // The exchange word is stored in ChatStore normally and in ChatDataStore when the adapter
        // is in meet mode.
        if (!adapter.isMeetMode) {
            ChatStore.getInstance().updateMessage(data);
        } else {
            ChatDataStore.getInstance().updateMessage(data);
        }
    }

    @Override
    protected void onBlurProgress(float percent) {
        // Alpha is 1 minus progress; for example, 0.25 leaves the text at 0.75.
        float alpha = 1 - percent;
        msgText.setAlpha(alpha);
        sendTimeTxt.setAlpha(alpha);
    }

    @Override
    public void onRecycled() {
        // Only an idle blur is dismissed, after its icon is switched to the unlock image.
        if (lockBlurView != null && !lockBlurView.isBusy()) {
            lockIcon.setImageResource(R.drawable.lock_msg_icon_unlock);
            lockBlurView.dismissFromPress(0, 0);
        }
    }

    /** Lets the text of the selected message be selected and copied. */
    public void showTextSelection() {
        msgText.setTextIsSelectable(true);
    }
}
