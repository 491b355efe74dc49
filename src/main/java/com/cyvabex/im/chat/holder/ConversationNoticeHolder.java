/*
 * Shows a dismissible notice banner above the conversation list from a ShareInfo whose type field
 * selects the behaviour. bindData applies the theme colours, stores the data and fills the texts.
 * One click listener serves both the close image and the confirm button, telling them apart by
 * view id. Each action reports back through NoticeListener and may write a preference flag. Type 1
 * opens the store page, types 0 and 2 to 4 open the push settings screen, and type 5 sets the
 * discover flag and hides the close image and title.
 */
package com.cyvabex.im.chat.holder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseViewHolder;
import com.cyvabex.im.chat.activity.PushAliveSettingActivity;
import com.cyvabex.im.chat.bean.ShareInfo;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ThemeUtils;

public class ConversationNoticeHolder extends BaseViewHolder<ShareInfo> {
    private TextView titleView;
    private TextView descView;
    private TextView confirmButton;  // 确认按钮
    private ImageView closeImage;

    private NoticeListener listener;

    public ConversationNoticeHolder(Context context, LayoutInflater inflater,
                                    ViewGroup parent, NoticeListener listener) {
        super(R.layout.conversation_header, context, inflater, parent);
        // The listener may be null; each use of it in the click handler is null-checked.
        this.listener = listener;
    }

    @Override
    public void initViews() {
        titleView = itemView.findViewById(R.id.title);
        descView = itemView.findViewById(R.id.desc_txt);
        confirmButton = itemView.findViewById(R.id.comfirm_btn);
        closeImage = itemView.findViewById(R.id.close_img);
        closeImage.setFocusable(true);
        closeImage.setClickable(true);
    }

    @Override
    public void bindData(ShareInfo data, int position) {
        // 应用主题
        applyTheme();
        // 保存数据
        this.data = data;
        closeImage.setOnClickListener(clickListener);
        // The title goes to the title view, the url field fills the description and the imageUrl
        // field becomes the button label.
        titleView.setText(data.title);
        descView.setText(data.url);
        confirmButton.setText(data.imageUrl);
        confirmButton.setOnClickListener(clickListener);
        if (data.type == 5) {
            closeImage.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        }
    }

    public void bindNotice(ShareInfo noticeData) {
        // Binds the notice with position 0.
        bindData(noticeData, 0);
    }

    /**
     * 应用主题，按照当前的主题去匹配字体
     */
    public void applyTheme() {
        // Colours are read from the app resources on every call, so rebinding picks up a change of
        // night mode.
        titleView.setTextColor(AppEnv.getAppContext().getResources().getColor(ThemeUtils.getTitleTextColor()));
        if (ThemeUtils.isNightMode()) {
            confirmButton.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_blue_fab));
            descView.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_night_sub));
        } else {
            confirmButton.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_blue));
            descView.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.color_666666));
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One listener serves two views, so the view id selects the branch.
            switch (view.getId()) {
                // 点击了关闭按钮
                case R.id.close_img:
                    // Close needs both a listener and bound data; without a listener no preference
                    // is written either.
                    if (listener != null && data != null) {
                        listener.onCloseAction(data.type);
                        // For type 1, desc holds the version to ignore; an empty desc stores
                        // nothing. Type 4 and type 0 only notify the listener.
                        if (data.type == 1 && !TextUtils.isEmpty(data.desc)) {
                            // 忽略此次版本
                            PreferenceUtils.setMainString("ignore_update_version", data.desc);
                        } else if (data.type == 2 || data.type == 3) {
                            PreferenceUtils.setMainInt("flag_msg_unread_notify", 1);
                        } else if (data.type == 5) {
                            PreferenceUtils.setMainInt("click_discover_head", 1);
                        }
                    }
                    break;
                case R.id.comfirm_btn:
                    // Nothing happens on confirm until data has been bound.
                    if (data == null)
                        return;
                    switch (data.type) {
                        // 版本更新
                        case 1:
                            // startActivity is wrapped because it throws when no app handles the
                            // market scheme. NEW_TASK lets the start succeed from a non-activity
                            // context.
                            try {
                                Uri uri = Uri.parse("market://details?id=" + "com.cyvabex.im");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (listener != null) {
                                listener.onDismiss();
                            }
                            // 设置忽略此版本
                            if (!TextUtils.isEmpty(data.desc)) {
                                PreferenceUtils.setMainString("ignore_update_version", data.desc);
                            }
                            break;
                        case 2:
                        case 3:
                            if (listener != null) {
                                listener.onDismiss();
                            }
                            // Types 2 and 3 set the unread-notify flag before opening the settings
                            // screen with their type.
                            PreferenceUtils.setMainInt("flag_msg_unread_notify", 1);
                            PushAliveSettingActivity.start(context, data.type);
                            break;
                        // Types 0 and 4 open the same screen without writing any flag. Types
                        // outside 0 to 5 do nothing, and the listener is not called.
                        case 0:
                        case 4:
                            if (listener != null) {
                                listener.onDismiss();
                            }
                            PushAliveSettingActivity.start(context, data.type);
                            break;
                        case 5:
                            if (listener != null) {
                                listener.onDismiss();
                            }
                            PreferenceUtils.setMainInt("click_discover_head", 1);
                            break;
                    }
                    break;
            }
        }
    };

    public interface NoticeListener {
        void onCloseAction(int type);

        void onDismiss();
    }

}
