/*
 * A title bar that puts a back button, a title, a subtitle, a right text and two right icon
 * buttons in a fixed layout, and can swap its subtitle for a network status message. It adds
 * itself to MiLinkStateObserver when built and again in onResume, and removes itself in onPause,
 * so the host should call those two from its own lifecycle. onResume and each connection callback
 * first cancel all pending status messages, then post one message to the handler. When that
 * message arrives it either writes a status string into the subtitle or restores the text last
 * passed to setSubTitle. backgroundColor records an explicit background so that the theme setters
 * can skip it.
 */
package com.cyvabex.im.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.cyvabex.im.R;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.milink.MiLinkStateObserver;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.ThemeUtils;

public class FTitleBar extends RelativeLayout implements MiLinkStateObserver.StateListener {

  /**
   * Message codes for the handler. cancelNetworkMessages removes all three before each new post,
   * so at most one status change is waiting at any time.
   */
  private final static int HANDLER_MSG_REFRESH_SUBTITLE = 1900;
  private final static int HANDLER_MSG_CONNECTING = 1901;
  private final static int HANDLER_MSG_DISCONNECTED = 1902;

  private ImageView backButton;
  private FontTextView titleView, subTitleView, rightTextView;
  private ImageView rightButton;
  private ImageView rightButton2;
  private View rootView;
  private View menuView;
  private View contentView;
  /**
   * -1 means no explicit background has been set. setBackGroundColor stores the color resource id
   * here, and the theme setters check this field before painting.
   */
  private int backgroundColor = -1;

  /**
   * The text last passed to setSubTitle, including null or empty. It is kept apart from the view's
   * text so that refreshSubTitle can bring it back after a status message has replaced it.
   */
  private String subTitleText;

  @SuppressLint("HandlerLeak")
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case HANDLER_MSG_REFRESH_SUBTITLE:
          refreshSubTitle();
          break;
        case HANDLER_MSG_CONNECTING:
          setNetworkStr(getResources().getString(R.string.offline_notification_content_connecting));
          break;
        case HANDLER_MSG_DISCONNECTED:
          setNetworkStr(getResources().getString(R.string.network_unavailable));
          break;
      }
    }
  };

  public FTitleBar(Context context) {
    super(context);
    initView(context);
  }

  public FTitleBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public FTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(context);
  }

  /**
   * Every constructor calls this. Inflating with this as the root attaches the layout to the bar
   * itself.
   */
  private void initView(Context context) {
    contentView = inflate(context, R.layout.base_title_bar_layout, this);
    rootView = contentView.findViewById(R.id.root_view);
    backButton = (ImageView) contentView.findViewById(R.id.base_title_bar_back_btn);
    rightButton = (ImageView) contentView.findViewById(R.id.base_title_bar_right_btn);
    rightButton2 = (ImageView) contentView.findViewById(R.id.base_title_bar_right2_btn);
    titleView = (FontTextView) contentView.findViewById(R.id.base_title_bar_title);
    subTitleView = (FontTextView) contentView.findViewById(R.id.base_title_bar_subtitle);
    rightTextView = (FontTextView) contentView.findViewById(R.id.base_title_bar_right_text);
    menuView = contentView.findViewById(R.id.base_title_bar_menu);

    // Elevation and a bounds outline exist only from API 21, so older devices get a flat bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      setElevation(context.getResources().getDimension(R.dimen.title_bar_elevation));
      setOutlineProvider(ViewOutlineProvider.BOUNDS);
    }
    if (ThemeUtils.isNightMode()) {
      // night theme: the menu view gets a fixed 10dp height
      ViewGroup.LayoutParams layoutParams = menuView.getLayoutParams();
      // The 10dp height is converted to pixels for the current screen density before the layout
      // params are written back.
      layoutParams.height = DisplayUtils.dpToPxDefault(10.0F);
      menuView.setLayoutParams(layoutParams);
    }
    // backgroundColor is still -1 at this point, so every new bar starts with the default theme
    // color.
    applyDefaultTheme();

    MiLinkStateObserver.getInstance().addListener(this);
  }

  public FontTextView getTitle() {
    return titleView;
  }

  public FontTextView getSubTitle() {
    return subTitleView;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
  }

  /**
   * If already logged in, onLoggedIn restores the subtitle at once. Otherwise a status appears
   * after 10 s, unless a login callback cancels it first. The status is "connecting" when
   * HostResolver reports online, and "network unavailable" when it does not.
   */
  public void onResume() {
    MiLinkStateObserver.getInstance().addListener(this);
    if (!MiLinkClientAdapter.getInstance().isLoggedIn()) {
      if (HostResolver.isOnline()) {
        // Cancelling first stops an earlier delayed message from firing as well, so only the delay
        // posted here stays pending.
        cancelNetworkMessages();
        handler.sendEmptyMessageDelayed(HANDLER_MSG_CONNECTING, 10 * 1000);
      } else {
        cancelNetworkMessages();
        handler.sendEmptyMessageDelayed(HANDLER_MSG_DISCONNECTED, 10 * 1000);
      }
    } else {
      onLoggedIn();
    }
  }

  public void onPause() {
    MiLinkStateObserver.getInstance().removeListener(this);
  }

  /**
   * The refresh message is removed too, so a queued restore of the user subtitle cannot overwrite
   * a status that is scheduled after it.
   */
  private void cancelNetworkMessages() {
    if (handler != null) {
      handler.removeMessages(HANDLER_MSG_DISCONNECTED);
      handler.removeMessages(HANDLER_MSG_CONNECTING);
      handler.removeMessages(HANDLER_MSG_REFRESH_SUBTITLE);
    }
  }

  public void setBackBtnListener(OnClickListener listener) {
    backButton.setOnClickListener(listener);
  }

  public void setTitleListener(OnClickListener listener) {
    titleView.setOnClickListener(listener);
  }

  public void setRightBtnListener(OnClickListener listener) {
    rightButton.setOnClickListener(listener);
  }

  public void setRight2BtnListener(OnClickListener listener) {
    rightButton2.setOnClickListener(listener);
  }

  public void setRightTextListener(OnClickListener listener) {
    rightTextView.setOnClickListener(listener);
  }

  public void setTitle(String str) {
    titleView.setText(str);
  }

  public void setTitle(@StringRes int resource) {
    titleView.setText(resource);
  }

  /**
   * The color is resolved through the application context's resources rather than this view's
   * context.
   */
  public void setTitleColor(@ColorRes int color) {
    Context context = AppEnv.getAppContext();
    titleView.setTextColor(context.getResources().getColor(color));
  }

  public void setTitleVisiable(int visibility) {
    titleView.setVisibility(visibility);
  }

  /**
   * Null or empty text clears and hides the view. The value is still stored, so a later
   * refreshSubTitle keeps the subtitle hidden.
   */
  public void setSubTitle(String str) {
    if (TextUtils.isEmpty(str)) {
      subTitleView.setText("");
      subTitleView.setVisibility(GONE);
    } else {
      subTitleView.setText(str);
      subTitleView.setVisibility(VISIBLE);
    }
    subTitleText = str;
  }

  /**
   * Shows a status string without touching subTitleText, so onLoggedIn can later put the caller's
   * subtitle back.
   */
  private void setNetworkStr(String str) {
    subTitleView.setText(str);
    subTitleView.setVisibility(VISIBLE);
  }

  /**
   * With no stored subtitle, the view is only hidden, and any status text stays in it out of
   * sight.
   */
  private void refreshSubTitle() {
    if (TextUtils.isEmpty(subTitleText)) {
      subTitleView.setVisibility(GONE);
    } else {
      subTitleView.setText(subTitleText);
      subTitleView.setVisibility(VISIBLE);
    }
  }

  /**
   * Null or empty text clears and hides the right text. Anything else shows it.
   */
  public void setRightText(String str) {
    if (TextUtils.isEmpty(str)) {
      rightTextView.setText("");
      rightTextView.setVisibility(GONE);
    } else {
      rightTextView.setText(str);
      rightTextView.setVisibility(VISIBLE);
    }
  }

  public void setRightTextColor(int color) {
    rightTextView.setTextColor(getResources().getColor(color));
  }

  public void setRightTextVisiable(int visibility) {
    rightTextView.setVisibility(visibility);
  }

  /**
   * The right text is hidden, so the right text and the first right icon do not show together.
   * setRight2Btn leaves the right text as it is.
   */
  public void setRightBtn(@DrawableRes int icon) {
    rightButton.setImageResource(icon);
    rightTextView.setVisibility(GONE);
    rightButton.setVisibility(VISIBLE);
  }

  public void setRightBtn(Drawable drawable) {
    rightButton.setImageDrawable(drawable);
    rightTextView.setVisibility(GONE);
    rightButton.setVisibility(VISIBLE);
  }

  public void setBackBtn(@DrawableRes int icon) {
    backButton.setImageResource(icon);
  }

  public void setRightBtnEnable(boolean able) {
    rightButton.setEnabled(able);
  }

  public void setRight2Btn(@DrawableRes int icon) {
    rightButton2.setImageResource(icon);
    rightButton2.setVisibility(VISIBLE);
  }

  public void setRight2Btn(Drawable drawable) {
    rightButton2.setImageDrawable(drawable);
    rightButton2.setVisibility(VISIBLE);
  }

  public void setRight2BtnEnable(boolean able) {
    rightButton2.setEnabled(able);
  }

  public void setRightBtnVisiable(int visibility) {
    rightButton.setVisibility(visibility);
  }

  public void setRight2BtnVisiable(int visibility) {
    rightButton2.setVisibility(visibility);
  }

  public ImageView getRightBtn() {
    return rightButton;
  }

  public View getMenuIndexView() {
    return menuView;
  }

  private void applyDefaultTheme() {
    if (backgroundColor <= 0) {
      Context context = AppEnv.getAppContext();
      rootView.setBackgroundColor(
          context.getResources().getColor(ThemeUtils.getDefaultThemeColor()));
    }
  }

  /**
   * The int goes through ThemeUtils.getThemeColor to get a color resource. Once setBackGroundColor
   * has stored a positive resource id, this call does nothing.
   */
  public void setFTheme(int color) {
    if (backgroundColor <= 0) {
      Context context = AppEnv.getAppContext();
      rootView.setBackgroundColor(context.getResources().getColor(ThemeUtils.getThemeColor(color)));
    }
  }

  /**
   * Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for a
   * string it cannot parse. This method works only while no explicit background has been set.
   */
  public void setFThemeColor(String color) {
    if (backgroundColor == -1) {
      rootView.setBackgroundColor(Color.parseColor(color));
    }
  }

  /**
   * Storing the id here makes setFTheme and setFThemeColor skip from now on, so the explicit color
   * wins over later theme changes.
   */
  public void setBackGroundColor(@ColorRes int color) {
    backgroundColor = color;
    rootView.setBackgroundColor(getResources().getColor(color));
  }

  /**
   * Cancels any pending status message and posts an immediate refresh. For example, if the
   * connection drops at 0 s and login arrives at 2 s, the 3 s "network unavailable" message is
   * removed before it is ever shown.
   */
  @Override
  public void onLoggedIn() {
    if (handler != null) {
      cancelNetworkMessages();
      handler.sendEmptyMessage(HANDLER_MSG_REFRESH_SUBTITLE);
    }
  }

  @Override
  public void onNoNetwork() {
    if (handler != null) {
      cancelNetworkMessages();
      // The 5 s delay lets a quick reconnect cancel the message before the warning is shown.
      handler.sendEmptyMessageDelayed(HANDLER_MSG_DISCONNECTED, 5 * 1000);
    }
  }

  @Override
  public void onDisconnected() {
    if (handler != null) {
      cancelNetworkMessages();
      // A lost connection waits 3 s, which is shorter than the 5 s used when there is no network
      // at all.
      handler.sendEmptyMessageDelayed(HANDLER_MSG_DISCONNECTED, 3 * 1000);
    }
  }
}
