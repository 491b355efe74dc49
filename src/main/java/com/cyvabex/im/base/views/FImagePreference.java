/*
 * Compound row inflated from a layout that holds an icon, a title, a subtitle and a divider, with
 * setters that fill those views and a theme step that recolors them for night or normal mode. Each
 * constructor inflates the layout and applies the theme once. setIcon stores the resource id so
 * that later applyTheme calls can tint the icon.
 */
package com.cyvabex.im.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.cyvabex.im.R;
import com.cyvabex.im.util.ThemeUtils;

public class FImagePreference extends RelativeLayout {

    private Context context;

    private View root;

    private ImageView icon;

    private TextView title;

    private TextView subtitle;

    private View line;

    /**
     * Stays -1 until setIcon runs; applyTheme tints the icon only when this value is positive.
     */
    private int iconRes = -1;

    public FImagePreference(Context context) {
        super(context);
        initViews(context);
    }

    public FImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public FImagePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {

        this.context = context;
        // Inflating with this view as parent attaches the layout to it, so root is this view and a
        // click listener set on root covers the whole row.
        root = inflate(this.context, R.layout.base_image_preference_layout, this);

        icon = root.findViewById(R.id.base_image_pre_icon);
        title = root.findViewById(R.id.base_image_pre_title);
        subtitle = root.findViewById(R.id.base_image_pre_sub);
        line = root.findViewById(R.id.base_image_pre_line);

        // This runs before any icon is set, so here only the text colors change; a caller that
        // sets an icon later needs updateTheme to tint it.
        updateTheme();
    }

    public void setClickListener(OnClickListener onClickListener) {
        // A null listener is ignored, so this method cannot clear a listener that is already set.
        if (onClickListener != null) {
            root.setOnClickListener(onClickListener);
        }
    }

    public void setTitle(String content) {
        if (title != null) {
            title.setText(content);
        }
    }

    public void setTitle(@StringRes int stringId) {
        if (title != null) {
            title.setText(stringId);
        }
    }

    public void setSubTitle(String content) {
        if (subtitle != null) {
            subtitle.setText(content);
        }
    }

    public void setSubTitle(@StringRes int stringId) {
        if (subtitle != null) {
            subtitle.setText(stringId);
        }
    }

    public void setIcon(@DrawableRes int iconId){
        if(icon != null){
            icon.setImageResource(iconId);
        }
        // The id is recorded even when the icon view is missing, so a later theme pass still knows
        // which drawable to tint.
        iconRes = iconId;
    }

    public void updateTheme() {
        applyTheme(true);
    }

    /**
     * With applyColor false the icon keeps its current drawable and only the texts are recolored;
     * the title and subtitle always share the mode's list-title color.
     */
    public void applyTheme(boolean applyColor) {
        if(ThemeUtils.isNightMode()) {

            if(iconRes > 0 && applyColor) {
                icon.setImageDrawable(ThemeUtils.getTintedDrawable(iconRes, R.color.theme_color_night_nav_icon));
            }

            title.setTextColor(getResources().getColor(R.color.theme_color_night_list_title));
            subtitle.setTextColor(getResources().getColor(R.color.theme_color_night_list_title));
        }else {

            if(iconRes > 0 && applyColor) {
                icon.setImageDrawable(ThemeUtils.getTintedDrawable(iconRes, R.color.theme_color_normal_nav_icon));
            }

            title.setTextColor(getResources().getColor(R.color.theme_color_blue_list_title));
            subtitle.setTextColor(getResources().getColor(R.color.theme_color_blue_list_title));
        }
    }

    public void setIconPadding(int padding){
        icon.setPadding(padding, padding, padding, padding);
    }

}
