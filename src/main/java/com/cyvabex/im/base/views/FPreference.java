/*
 * Settings row with a title, an optional subtitle, a right-hand area holding a switch, an image or
 * text, and a divider line. A tap anywhere on the row toggles the switch through onClick, which
 * calls the registered check listener itself and mutes it while the switch flips. Colors come
 * either from explicit setters, which record the resource id, or from updateTextColors.
 * updateTextColors picks the night or normal color, or its disabled variant, for each text that
 * has no recorded id.
 */
package com.cyvabex.im.base.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.cyvabex.im.R;
import com.cyvabex.im.util.ThemeUtils;

public class FPreference extends RelativeLayout implements View.OnClickListener {

    private Context context;

    private View root;

    private View line;

    private FontTextView title;

    private FontTextView subtitle;

    private Switch checkBox;

    private ImageView rightImg;

    private TextView rightText;

    private View rightLayout;

    /**
     * Resource ids recorded by setTitleColor and setSubColor; -1 means no explicit color, so
     * updateTextColors applies the theme color.
     */
    private int titleColorRes = -1;

    private int subColorRes = -1;

    private int rightTextColorRes = -1;

    /**
     * Kept so that onClick can call the listener directly and reattach it after changing the
     * switch.
     */
    private CompoundButton.OnCheckedChangeListener checkListener;

    public FPreference(Context context) {
        super(context);
        initView(context);
    }

    public FPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        root = inflate(this.context, R.layout.base_preference_layout, this);

        title = (FontTextView) root.findViewById(R.id.base_preference_title);
        subtitle = (FontTextView) root.findViewById(R.id.base_preference_subtitle);
        checkBox = root.findViewById(R.id.base_preference_checkbox);
        rightImg = root.findViewById(R.id.base_preference_right_img);
        rightText = root.findViewById(R.id.base_preference_right_text);
        line = root.findViewById(R.id.base_preference_line);
        rightLayout = root.findViewById(R.id.base_preference_right_layout);

        // Root is this view, so the whole row is clickable; without a check listener a tap does
        // nothing.
        root.setOnClickListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setTitle(String content) {
        title.setText(content);
    }

    public void setTitle(@StringRes int stringId) {
        title.setText(stringId);
    }

    public void setTextTypeface(Typeface font) {
        title.setTypeface(font);
    }

    public void setSubTitle(String content) {
        subtitle.setText(content);
        // Either subtitle setter also makes the subtitle visible.
        subtitle.setVisibility(VISIBLE);
    }

    public void setSubTitle(@StringRes int content) {
        subtitle.setText(content);
        subtitle.setVisibility(VISIBLE);
    }

    public void setCheckBoxVisiable(int isVisiable) {
        checkBox.setVisibility(isVisiable);
    }

    public void setChecked(boolean isChecked) {
        checkBox.setChecked(isChecked);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setRightImg(@DrawableRes int resourceId) {
        rightImg.setImageResource(resourceId);
        rightImg.setVisibility(VISIBLE);
    }

    public void setRightImgVisiable(int isVisiable) {
        rightImg.setVisibility(isVisiable);
    }

    public void setRightLayoutVisiable(int isVisiable) {
        rightLayout.setVisibility(isVisiable);
    }

    public void setCheckListener(CompoundButton.OnCheckedChangeListener listener) {
        checkListener = listener;
        checkBox.setOnCheckedChangeListener(listener);
    }

    public void clearCheckListener(CompoundButton.OnCheckedChangeListener listener) {
        checkListener = null;
        checkBox.setOnCheckedChangeListener(null);
    }

    /**
     * Does not record the ids, so a later updateTextColors call overwrites both colors with theme
     * colors unless setTitleColor or setSubColor recorded an id earlier.
     */
    public void setTextColor(@ColorRes int color) {
        title.setTextColor(context.getResources().getColor(color));
        subtitle.setTextColor(context.getResources().getColor(color));
    }

    public void setTitleColor(@ColorRes int color) {
        title.setTextColor(context.getResources().getColor(color));
        titleColorRes = color;
    }

    public void setSubColor(@ColorRes int color) {
        subtitle.setTextColor(context.getResources().getColor(color));
        subColorRes = color;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The switch follows the row's enabled state. updateTextColors also reads isEnabled to
        // choose the disabled color variants, so call it after this to refresh the text.
        checkBox.setEnabled(enabled);
        checkBox.setFocusable(enabled);
    }

    public void setRightText(String text){
        rightText.setText(text);
        rightText.setVisibility(View.VISIBLE);
        // Showing right text hides the image and the switch. setRightImg makes the image visible
        // again, but the switch needs setCheckBoxVisiable.
        rightImg.setVisibility(GONE);
        checkBox.setVisibility(GONE);
    }

    /**
     * Flips the switch to the opposite state and tells the listener the new value first, so a
     * checked switch reports false. The listener is detached during setChecked so it is not called
     * a second time for the same change.
     */
    @Override
    public void onClick(View view) {
        if(checkListener!= null){
            if(checkBox.isChecked()){
                checkListener.onCheckedChanged(checkBox, false);
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(false);
                checkBox.setOnCheckedChangeListener(checkListener);
            }else {
                checkListener.onCheckedChanged(checkBox, true);
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(true);
                checkBox.setOnCheckedChangeListener(checkListener);
            }
        }
    }

    /**
     * Only texts without a recorded color id change. Each gets the night or blue palette entry, or
     * the _unable variant when the row is disabled; the subtitle and right text share the same
     * colors.
     */
    public void updateTextColors(){
        if(ThemeUtils.isNightMode()) {

            if(titleColorRes <= 0) {
                title.setTextColor(getResources().getColor(isEnabled() ? R.color.theme_color_night_list_title : R.color.theme_color_night_list_title_unable));
            }

            if(subColorRes <= 0) {
                subtitle.setTextColor(getResources().getColor(isEnabled() ? R.color.theme_color_night_list_sub : R.color.theme_color_night_list_sub_unable));
            }

            if(rightTextColorRes <= 0) {
                rightText.setTextColor(getResources().getColor(isEnabled() ? R.color.theme_color_night_list_sub : R.color.theme_color_night_list_sub_unable));
            }

        } else {

            if(titleColorRes <= 0) {
                title.setTextColor(getResources().getColor(isEnabled() ? R.color.theme_color_blue_list_title : R.color.theme_color_blue_list_title_unable));
            }

            if(subColorRes <= 0) {
                subtitle.setTextColor(getResources().getColor(isEnabled() ? R.color.theme_color_blue_list_sub : R.color.theme_color_blue_list_sub_unable));
            }

            if(rightTextColorRes <= 0) {
                rightText.setTextColor(getResources().getColor(isEnabled() ? R.color.theme_color_blue_list_sub : R.color.theme_color_blue_list_sub_unable));
            }

        }
    }

    public void setLineVisiable(int visiable){
        line.setVisibility(visiable);
    }
}
