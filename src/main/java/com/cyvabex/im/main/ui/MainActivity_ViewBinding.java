/*
 * Looks up each view MainActivity needs inside the given source view, stores it in the activity's
 * fields, and wires a debounced click on the voip layout to target.onClickVoip().
 * Utils.findRequiredView and findRequiredViewAsType throw when an id is missing or has the wrong
 * type, and the quoted text names the field in that error. unbind reverses the work: it clears
 * every field and detaches the click listener, and it may be called only once.
 */
package com.cyvabex.im.main.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.cyvabex.im.R;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind runs and null afterwards, which is how a second unbind is detected.
   */
  private MainActivity target;

  /**
   * Kept apart from target.mVoipLayout so that unbind can still remove the click listener after
   * the activity's field has been cleared.
   */
  private View voipLayoutView;

  /**
   * Must run on the UI thread, and source must contain every id below, or construction fails
   * partway with some fields already set.
   */
  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.mTopView = Utils.findRequiredView(source, R.id.layout_top, "field 'mTopView'");
    target.mTitleTxt = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleTxt'", TextView.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.activity_main_tablayout, "field 'mTabLayout'", TabLayout.class);
    target.mBottomTabLayout = Utils.findRequiredViewAsType(source, R.id.activity_main_bottom_tablayout, "field 'mBottomTabLayout'", TabLayout.class);
    target.mBackBtn = Utils.findRequiredViewAsType(source, R.id.activity_main_btn_back, "field 'mBackBtn'", ImageView.class);
    target.mSearchBtn = Utils.findRequiredViewAsType(source, R.id.activity_main_btn_search, "field 'mSearchBtn'", ImageView.class);
    target.mNavigationView = Utils.findRequiredViewAsType(source, R.id.activity_main_navigationview, "field 'mNavigationView'", NavigationView.class);
    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.activity_main_drawerlayout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.activity_main_titlebar, "field 'mTitleBar'", AppBarLayout.class);
    target.mSelectCount = Utils.findRequiredViewAsType(source, R.id.select_count, "field 'mSelectCount'", TextView.class);
    target.mCloseImg = Utils.findRequiredViewAsType(source, R.id.close_img, "field 'mCloseImg'", ImageView.class);
    target.mTopImg = Utils.findRequiredViewAsType(source, R.id.to_top_icon, "field 'mTopImg'", ImageView.class);
    target.mMuteImg = Utils.findRequiredViewAsType(source, R.id.mute_icon, "field 'mMuteImg'", ImageView.class);
    target.mAsReadImg = Utils.findRequiredViewAsType(source, R.id.read_as_icon, "field 'mAsReadImg'", ImageView.class);
    target.mDeleteImg = Utils.findRequiredViewAsType(source, R.id.delete_img, "field 'mDeleteImg'", ImageView.class);
    target.mFloatBtn = Utils.findRequiredViewAsType(source, R.id.activity_main_floatbtn, "field 'mFloatBtn'", FloatingActionButton.class);
    target.mSelectLayout = Utils.findRequiredView(source, R.id.layout_action_edit, "field 'mSelectLayout'");
    // This view is both a field and a click target, so the description passed for the error
    // message names both the field and the method.
    View view = Utils.findRequiredView(source, R.id.layout_voip, "field 'mVoipLayout' and method 'onClickVoip'");
    target.mVoipLayout = view;
    voipLayoutView = view;
    // DebouncingOnClickListener ignores further clicks until the main thread has handled the
    // previous one, so rapid taps reach onClickVoip once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickVoip();
      }
    });
    target.mVoipingTitleView = Utils.findRequiredViewAsType(source, R.id.txt_call_name, "field 'mVoipingTitleView'", TextView.class);
    target.mVoipingIconView = Utils.findRequiredViewAsType(source, R.id.txt_call_icon, "field 'mVoipingIconView'", ImageView.class);
    target.mBottomLine = Utils.findRequiredView(source, R.id.activity_main_bottom_line, "field 'mBottomLine'");
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // Clearing this.target right after the check makes a second call throw IllegalStateException
    // instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTopView = null;
    target.mTitleTxt = null;
    target.mTabLayout = null;
    target.mBottomTabLayout = null;
    target.mBackBtn = null;
    target.mSearchBtn = null;
    target.mNavigationView = null;
    target.mDrawerLayout = null;
    target.mTitleBar = null;
    target.mSelectCount = null;
    target.mCloseImg = null;
    target.mTopImg = null;
    target.mMuteImg = null;
    target.mAsReadImg = null;
    target.mDeleteImg = null;
    target.mFloatBtn = null;
    target.mSelectLayout = null;
    target.mVoipLayout = null;
    target.mVoipingTitleView = null;
    target.mVoipingIconView = null;
    target.mBottomLine = null;

    // Uses the saved reference because target.mVoipLayout was already set to null above.
    voipLayoutView.setOnClickListener(null);
    voipLayoutView = null;
  }
}
