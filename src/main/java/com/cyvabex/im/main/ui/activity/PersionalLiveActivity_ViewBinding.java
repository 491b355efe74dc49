/*
 * Fills each @BindView field of PersionalLiveActivity by looking up its id in the given source
 * view, and unbind later sets all of those fields back to null. The Utils.findRequiredView helpers
 * throw when an id is missing from the layout, and the AsType variants also check the view's
 * class. The constructor therefore has to run on the inflated layout before the activity touches
 * any bound field, and unbind may run only once.
 */
package com.cyvabex.im.main.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FTitleBar;

public class PersionalLiveActivity_ViewBinding implements Unbinder {
  /**
   * Kept from the constructor until unbind; a null value marks the bindings as cleared.
   */
  private PersionalLiveActivity target;

  @UiThread
  public PersionalLiveActivity_ViewBinding(PersionalLiveActivity target, View source) {
    this.target = target;

    // Fields declared as a concrete widget type go through findRequiredViewAsType, so a layout
    // view of another class fails at bind time rather than at first use.
    target.fTitleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'fTitleBar'", FTitleBar.class);
    target.mHostLayout = Utils.findRequiredView(source, R.id.host_layout, "field 'mHostLayout'");
    target.mGroupLayout = Utils.findRequiredView(source, R.id.group_layout, "field 'mGroupLayout'");
    target.mHostLayoutCoin = Utils.findRequiredView(source, R.id.host_layout_coin, "field 'mHostLayoutCoin'");
    target.mGroupLayoutCoin = Utils.findRequiredView(source, R.id.group_layout_coin, "field 'mGroupLayoutCoin'");
    // Layouts and dividers are used only as plain View, for click listeners and background
    // colours, so no type check is needed.
    target.mRootView = Utils.findRequiredView(source, R.id.root_view, "field 'mRootView'");
    target.mIconHost = Utils.findRequiredViewAsType(source, R.id.icon_host, "field 'mIconHost'", ImageView.class);
    target.mIconSign = Utils.findRequiredViewAsType(source, R.id.icon_sign, "field 'mIconSign'", ImageView.class);
    target.mTitleHost = Utils.findRequiredViewAsType(source, R.id.title_host, "field 'mTitleHost'", TextView.class);
    target.mTitleSign = Utils.findRequiredViewAsType(source, R.id.title_sign, "field 'mTitleSign'", TextView.class);
    target.mTitleHostCoin = Utils.findRequiredViewAsType(source, R.id.title_host_coin, "field 'mTitleHostCoin'", TextView.class);
    target.mTitleGroupCoin = Utils.findRequiredViewAsType(source, R.id.title_group_coin, "field 'mTitleGroupCoin'", TextView.class);
    target.mIncomeHost = Utils.findRequiredViewAsType(source, R.id.income_host, "field 'mIncomeHost'", TextView.class);
    target.mIncomeSign = Utils.findRequiredViewAsType(source, R.id.income_sign, "field 'mIncomeSign'", TextView.class);
    target.mIncomeHostCoin = Utils.findRequiredViewAsType(source, R.id.income_host_coin, "field 'mIncomeHostCoin'", TextView.class);
    target.mIncomeGroupCoin = Utils.findRequiredViewAsType(source, R.id.income_group_coin, "field 'mIncomeGroupCoin'", TextView.class);
    target.mLine1 = Utils.findRequiredView(source, R.id.line1, "field 'mLine1'");
    target.mLine2 = Utils.findRequiredView(source, R.id.line2, "field 'mLine2'");
    target.mLine3 = Utils.findRequiredView(source, R.id.line3, "field 'mLine3'");
    target.mLine4 = Utils.findRequiredView(source, R.id.line4, "field 'mLine4'");
    // The field named mLine5 is filled from the space_view id, matching its @BindView annotation
    // in the activity.
    target.mLine5 = Utils.findRequiredView(source, R.id.space_view, "field 'mLine5'");
    target.mTipTxt = Utils.findRequiredViewAsType(source, R.id.tip_text, "field 'mTipTxt'", TextView.class);
    target.mToolKitTxt = Utils.findRequiredViewAsType(source, R.id.toolkit_text, "field 'mToolKitTxt'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PersionalLiveActivity target = this.target;
    // A second unbind throws instead of silently doing nothing, so the owner must call it exactly
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so any later unbind call hits the
    // check above.
    this.target = null;

    // Nulling every field stops the activity from holding views of a layout it no longer shows.
    target.fTitleBar = null;
    target.mHostLayout = null;
    target.mGroupLayout = null;
    target.mHostLayoutCoin = null;
    target.mGroupLayoutCoin = null;
    target.mRootView = null;
    target.mIconHost = null;
    target.mIconSign = null;
    target.mTitleHost = null;
    target.mTitleSign = null;
    target.mTitleHostCoin = null;
    target.mTitleGroupCoin = null;
    target.mIncomeHost = null;
    target.mIncomeSign = null;
    target.mIncomeHostCoin = null;
    target.mIncomeGroupCoin = null;
    target.mLine1 = null;
    target.mLine2 = null;
    target.mLine3 = null;
    target.mLine4 = null;
    target.mLine5 = null;
    target.mTipTxt = null;
    target.mToolKitTxt = null;
  }
}
