/*
 * Renders the quoted message shown inside a chat bubble or input area. initViews looks up the
 * views and applies theme colours when a left bar exists. bind stores the message, position and
 * timestamp, styles the view for the given bubble style, then fills the name, text, image, play
 * icon and duration through MessageBubbleBinder.bindReferenceView. refreshForUser reuses the
 * stored values to rebind when the quoted sender's data changes, and the close view reports taps
 * to the MediaStateListener.
 */
package com.cyvabex.im.chat.holder;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseViewHolder;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.chat.bean.MessageDto;
import com.cyvabex.im.chat.info.MediaStateListener;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.ThemeUtils;

public class ReferenceHolder extends BaseViewHolder<MessageDto> {

    private View backgroundLayout;
    private View leftBar;
    private TextView referenceName;              //被引用用户 名字
    private TextView referenceText;              //图片, 或者文字, 语音
    private TextView durationText;
    private MLDraweeView referenceImage;
    private ImageView closeView;
    private ImageView playView;

    /**
     * boundPosition and timestamp are kept from the last bind so that refreshForUser can rebind
     * with the same values.
     */
    private int boundPosition;
    private long timestamp;
    /**
     * Notified when the close view is tapped; while it is null, the tap does nothing.
     */
    private MediaStateListener listener;

    public ReferenceHolder(Context context, View itemView) {
        super(context, itemView);
    }

    public void setListener(MediaStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void bindData(MessageDto msg, int position) {

    }

    @Override
    public void initViews() {
        referenceName = itemView.findViewById(R.id.reference_name);
        // Keeps 25dp clear at the right end of the name text.
        referenceName.setPadding(0, 0, DisplayUtils.dpToPxDefault(25), 0);
        referenceText = itemView.findViewById(R.id.reference_txt);
        referenceImage = itemView.findViewById(R.id.reference_img);
        closeView = itemView.findViewById(R.id.reference_close);
        playView = itemView.findViewById(R.id.reference_play);
        durationText = itemView.findViewById(R.id.reference_duration);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.update();
                }
            }
        });

        int themeResId = ThemeUtils.getThemeColorRes();
        backgroundLayout = itemView.findViewById(R.id.reference_bg_layout);
        leftBar = itemView.findViewById(R.id.left_bar);
        // Theme colours are applied here only when the layout contains left_bar; layouts without
        // it keep their own background and name colour until bind runs.
        if (leftBar != null) {
            backgroundLayout.setBackgroundResource(ThemeUtils.getThemeBgRes());
            referenceName.setTextColor(
                    AppEnv.getAppContext().getResources().getColor(themeResId));
            leftBar.setBackgroundColor(
                    AppEnv.getAppContext().getResources().getColor(themeResId));
        }
    }

    public void bind(int position, long timestamp, MessageDto msg, int bubbleStyle) {
        this.data = msg;
        this.boundPosition = position;
        this.timestamp = timestamp;
        itemView.setVisibility(View.VISIBLE);

        // Style 0 gives the themed background with the close view visible and grey text. Style 1
        // gives no background, no close view and white text. Any other value, such as the -1 from
        // refreshForUser, leaves the styling from before and only rebinds the content below.
        if (bubbleStyle == 0) {
            closeView.setVisibility(View.VISIBLE);
            backgroundLayout.setBackgroundResource(ThemeUtils.getThemeBgRes());
            int themeResId = ThemeUtils.getThemeColorRes();
            referenceName.setTextColor(
                    AppEnv.getAppContext().getResources().getColor(themeResId));
            if (leftBar != null) {
                leftBar.setBackgroundColor(
                        AppEnv.getAppContext().getResources().getColor(themeResId));
            }
            referenceText.setTextColor(
                    AppEnv.getAppContext().getResources().getColor(R.color.color_7f7f7f));
            durationText.setTextColor(
                    AppEnv.getAppContext().getResources().getColor(R.color.color_7f7f7f));
        } else if (bubbleStyle == 1) {
            backgroundLayout.setBackground(null);
            closeView.setVisibility(View.GONE);
            referenceName.setTextColor(
                    AppEnv.getAppContext().getResources().getColor(R.color.white));
            if (leftBar != null) {
                leftBar.setBackgroundColor(Color.parseColor("#849FBF"));
            }
            referenceText.setTextColor(
                    AppEnv.getAppContext().getResources().getColor(R.color.white_50_transparent));
            durationText.setTextColor(
                    AppEnv.getAppContext().getResources().getColor(R.color.white_50_transparent));
        }

        // The content binding runs for every bubble style, including values that matched neither
        // branch.
        MessageBubbleBinder
                .bindReferenceView(boundPosition, timestamp, msg, referenceName, referenceText,
                        referenceImage, playView, durationText);
    }

    /**
     * Applies the same look as bubbleStyle 1 without touching the bound content.
     */
    public void applyDefaultStyle() {
        backgroundLayout.setBackground(null);
        closeView.setVisibility(View.GONE);
        referenceName.setTextColor(
                AppEnv.getAppContext().getResources().getColor(R.color.white));
        if (leftBar != null) {
            leftBar.setBackgroundColor(Color.parseColor("#849FBF"));
        }
        referenceText.setTextColor(
                AppEnv.getAppContext().getResources().getColor(R.color.white_50_transparent));
        durationText.setTextColor(
                AppEnv.getAppContext().getResources().getColor(R.color.white_50_transparent));
    }

    public void refreshForUser(UserCache user) {
        // Before the first bind, data is null and nothing is refreshed.
        if (data == null) {
            return;
        }

        // Sender and uuid are compared with ==, and a match rebinds with style -1, so the current
        // styling is kept.
        if (data.sender == user.getUuid()) {
            bind(boundPosition, timestamp, data, -1);
        }
    }
}
