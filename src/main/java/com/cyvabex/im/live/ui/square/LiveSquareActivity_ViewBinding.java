/*
 * Binds the live square screen's views into fields of a LiveSquareActivity and wires two click
 * handlers: start live and back. Display fields, among them the pager, banner, tabs, swipe refresh
 * layout, tab divider and footer progress, use optional lookups and may be null. The start-live
 * button is found as required, type-checked as FFloatingActionButton and stored as mFloatBtn, and
 * it also receives a click listener. The back button is required as well. unbind nulls every
 * field, detaches both listeners and throws if it is called again.
 */
package com.cyvabex.im.live.ui.square;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.cyvabex.im.R;
import com.cyvabex.im.base.FFloatingActionButton;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.chat.views.FootProgress;
import com.cyvabex.im.live.widget.FDBanner;
import com.cyvabex.im.live.widget.FDSwipeRefreshLayout;

public final class LiveSquareActivity_ViewBinding implements Unbinder {
  private LiveSquareActivity target;

  /**
   * Listener holders that unbind uses to clear the click handlers.
   */
  private View viewStartLive;

  private View viewBack;

  @UiThread
  public LiveSquareActivity_ViewBinding(final LiveSquareActivity target, View source) {
    this.target = target;

    View view;
    target.mRootView = source.findViewById(R.id.root_view);
    target.mTitleBar = Utils.findOptionalViewAsType(source, R.id.title_bar_layout, "field 'mTitleBar'", FTitleBar.class);
    // A required lookup, because the same view both receives the listener and fills mFloatBtn; a
    // layout without btn_start_live fails here.
    view = Utils.findRequiredView(source, R.id.btn_start_live, "method 'onClickStartCreateLiveGroup'");
    // castView throws unless btn_start_live is an FFloatingActionButton.
    target.mFloatBtn = Utils.castView(view, R.id.btn_start_live, "field 'mFloatBtn'", FFloatingActionButton.class);
    viewStartLive = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickStartCreateLiveGroup();
      }
    });
    target.mViewPager = Utils.findOptionalViewAsType(source, R.id.live_viewpager, "field 'mViewPager'", ViewPager.class);
    target.mBanner = Utils.findOptionalViewAsType(source, R.id.live_banner, "field 'mBanner'", FDBanner.class);
    target.mTabLayout = Utils.findOptionalViewAsType(source, R.id.live_tablayout, "field 'mTabLayout'", TabLayout.class);
    target.mSwipeRefreshLayout = Utils.findOptionalViewAsType(source, R.id.live_swiperefresh, "field 'mSwipeRefreshLayout'", FDSwipeRefreshLayout.class);
    // An untyped lookup that leaves mDividerTab null when divider_tab is absent.
    target.mDividerTab = source.findViewById(R.id.divider_tab);
    target.mFootProgress = Utils.findOptionalViewAsType(source, R.id.foot_progress, "field 'mFootProgress'", FootProgress.class);
    // The shared title bar back button id; it must be present in this layout.
    view = Utils.findRequiredView(source, R.id.base_title_bar_back_btn, "method 'onClickBack'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack();
      }
    });
  }

  @Override
  public void unbind() {
    LiveSquareActivity target = this.target;
    // Guards against a double unbind after target has been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootView = null;
    target.mTitleBar = null;
    target.mFloatBtn = null;
    target.mViewPager = null;
    target.mBanner = null;
    target.mTabLayout = null;
    target.mSwipeRefreshLayout = null;
    target.mDividerTab = null;
    target.mFootProgress = null;

    // Both views came from required lookups, so neither is null when their listeners are removed
    // here.
    viewStartLive.setOnClickListener(null);
    viewStartLive = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
