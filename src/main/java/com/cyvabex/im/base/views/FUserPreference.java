/*
 * A settings-list row with an icon, a title, a subtitle and a divider, all from a fixed layout
 * that every constructor inflates. applyTheme picks the text colors for night or day mode and
 * tints the stored icon. setEnable switches the text between enabled and disabled colors. A click
 * listener set here covers the whole row.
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

public class FUserPreference extends RelativeLayout {

  /**
   * The context passed to the constructor. It is used only for inflating the layout.
   */
  private Context appContext;
  private View rootView;
  private ImageView iconView;
  private TextView titleView;
  private TextView subTitleView;
  private View lineView;
  /**
   * -1 until setIcon is called. applyTheme retints the icon only when this is positive.
   */
  private int iconRes = -1;

  public FUserPreference(Context context) {
    super(context);
    initView(context);
  }

  public FUserPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public FUserPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(context);
  }

  private void initView(Context context) {
    appContext = context;
    // Because this is passed as the root, inflate returns the row itself. So rootView is this
    // view, and its click listener covers the whole row.
    rootView = inflate(appContext, R.layout.base_user_preference_layout, this);
    iconView = (ImageView) rootView.findViewById(R.id.base_user_pre_icon);
    titleView = (TextView) rootView.findViewById(R.id.base_user_pre_title);
    subTitleView = (TextView) rootView.findViewById(R.id.base_user_pre_sub);
    lineView = rootView.findViewById(R.id.base_user_pre_line);
    applyTheme();
  }

  /**
   * A null listener is ignored, so a listener set earlier cannot be cleared through this method.
   */
  public void setClickListener(OnClickListener listener) {
    if (listener != null) {
      rootView.setOnClickListener(listener);
    }
  }

  public void setTitle(String text) {
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  public void setTitle(@StringRes int stringRes) {
    if (titleView != null) {
      titleView.setText(stringRes);
    }
  }

  public View getTitleView() {
    return titleView;
  }

  //是否允许复制昵称
  public void setTitleCopyEnable(boolean enable) {
    if (titleView != null) {
      titleView.setTextIsSelectable(enable);
      titleView.setLongClickable(enable);
    }
  }

  /**
   * Makes the subtitle visible even when the text is empty, since the layout's hidden state is
   * lifted by any call.
   */
  public void setSubTitle(String text) {
    if (subTitleView != null) {
      subTitleView.setText(text);
      subTitleView.setVisibility(VISIBLE);
    }
  }

  public void setSubTitle(@StringRes int stringRes) {
    if (subTitleView != null) {
      subTitleView.setText(stringRes);
      subTitleView.setVisibility(VISIBLE);
    }
  }

  /**
   * Shows the raw image at first. The tinted version appears only when applyTheme runs again,
   * because the call from initView happened while iconRes was still -1.
   */
  public void setIcon(@DrawableRes int drawableRes) {
    if (iconView != null) {
      iconView.setImageResource(drawableRes);
    }
    iconRes = drawableRes;
  }

  /**
   * Uses the blue list colors in either theme, so calling this in night mode replaces the night
   * text colors.
   */
  public void setEnable(boolean enable) {
    setEnabled(enable);
    titleView.setTextColor(getResources()
        .getColor(
            enable ? R.color.theme_color_blue_list_title
                : R.color.theme_color_blue_list_title_unable));
    subTitleView.setTextColor(getResources()
        .getColor(enable ? R.color.theme_color_blue_list_sub
            : R.color.theme_color_blue_list_sub_unable));
  }

  /**
   * Both branches tint the icon the same way. Only the title and subtitle colors depend on night
   * mode.
   */
  public void applyTheme() {
    if (ThemeUtils.isNightMode()) {
      if (iconRes > 0) {
        iconView.setImageDrawable(
            ThemeUtils.getThemeDrawable(iconRes, ThemeUtils.getThemeIconTint()));
      }
      titleView.setTextColor(getResources().getColor(R.color.theme_color_night_list_title));
      subTitleView.setTextColor(getResources().getColor(R.color.theme_color_night_list_sub));
    } else {
      if (iconRes > 0) {
        iconView.setImageDrawable(
            ThemeUtils.getThemeDrawable(iconRes, ThemeUtils.getThemeIconTint()));
      }
      titleView.setTextColor(getResources().getColor(R.color.theme_color_blue_list_title));
      subTitleView.setTextColor(getResources().getColor(R.color.theme_color_blue_list_sub));
    }
  }
}
