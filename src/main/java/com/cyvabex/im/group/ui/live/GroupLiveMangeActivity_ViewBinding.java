/*
 * Wires a GroupLiveMangeActivity to the views in its layout: the constructor looks up each view by
 * resource id, stores it in the activity's fields, and routes the host-manage row's clicks to
 * onClickHost. unbind reverses this by nulling those fields and detaching the listener, and it may
 * run only once per binding, since a second call throws.
 */
package com.cyvabex.im.group.ui.live;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FPreference;
import com.cyvabex.im.base.views.FTitleBar;

public final class GroupLiveMangeActivity_ViewBinding implements Unbinder {
  private GroupLiveMangeActivity target;

  /**
   * Kept so unbind can detach the click listener, because the activity's own mPreHostManage field
   * is nulled before the listener is removed.
   */
  private View viewHostManage;

  @UiThread
  public GroupLiveMangeActivity_ViewBinding(final GroupLiveMangeActivity target, View source) {
    this.target = target;

    View view;
    target.mRootView = source.findViewById(R.id.root_view);
    target.mTitleBar = Utils.findOptionalViewAsType(source, R.id.title_bar_layout, "field 'mTitleBar'", FTitleBar.class);
    target.mPreOpenSwitch = Utils.findOptionalViewAsType(source, R.id.live_open_switch, "field 'mPreOpenSwitch'", FPreference.class);
    // This lookup is required, so ButterKnife throws here if live_host_manage is missing from
    // source, whereas the optional lookups just leave their fields null.
    view = Utils.findRequiredView(source, R.id.live_host_manage, "method 'onClickHost'");
    target.mPreHostManage = Utils.castView(view, R.id.live_host_manage, "field 'mPreHostManage'", FPreference.class);
    viewHostManage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickHost();
      }
    });
    target.mPreIncome = Utils.findOptionalViewAsType(source, R.id.live_income, "field 'mPreIncome'", FPreference.class);
  }

  @Override
  public void unbind() {
    GroupLiveMangeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootView = null;
    target.mTitleBar = null;
    target.mPreOpenSwitch = null;
    target.mPreHostManage = null;
    target.mPreIncome = null;

    viewHostManage.setOnClickListener(null);
    viewHostManage = null;
  }
}
