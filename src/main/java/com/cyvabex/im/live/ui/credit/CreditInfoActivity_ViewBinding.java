/*
 * Binds the credit screen's views into fields of a CreditInfoActivity and wires its back button,
 * and unbind later reverses all of it. The constructor fills four typed fields through optional
 * lookups, which leave a field null when its view is missing from the layout. The back button is
 * looked up as required, so a layout without it fails in the constructor. unbind clears every
 * field and detaches the click listener, and it may run only once per binding instance.
 */
package com.cyvabex.im.live.ui.credit;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.meet.user.ui.view.MRecyclerView;

public final class CreditInfoActivity_ViewBinding implements Unbinder {
  private CreditInfoActivity target;

  /**
   * Kept so that unbind can detach the listener; the fields of the target do not hold this view.
   */
  private View viewBack;

  @UiThread
  public CreditInfoActivity_ViewBinding(final CreditInfoActivity target, View source) {
    this.target = target;

    View view;
    // Plain findViewById with no type check, so mRootView ends up null when the layout has no
    // root_view.
    target.mRootView = source.findViewById(R.id.root_view);
    target.mTitleBar = Utils.findOptionalViewAsType(source, R.id.coin_title, "field 'mTitleBar'", FTitleBar.class);
    target.mSwipeLayout = Utils.findOptionalViewAsType(source, R.id.coin_swipeLayout, "field 'mSwipeLayout'", SwipeRefreshLayout.class);
    target.mRecyclerView = Utils.findOptionalViewAsType(source, R.id.coin_recyclerView, "field 'mRecyclerView'", MRecyclerView.class);
    target.mTxtEmptyView = Utils.findOptionalViewAsType(source, R.id.empty_text, "field 'mTxtEmptyView'", TextView.class);
    // A required lookup throws when the id is absent, unlike the optional lookups above.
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
    CreditInfoActivity target = this.target;
    // A second unbind call fails here because the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootView = null;
    target.mTitleBar = null;
    target.mSwipeLayout = null;
    target.mRecyclerView = null;
    target.mTxtEmptyView = null;

    // Removing the listener drops the anonymous class, which captured target, so the activity is
    // no longer reachable through this view.
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
