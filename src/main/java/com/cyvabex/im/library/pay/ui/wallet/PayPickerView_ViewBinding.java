/*
 * Connects PayPickerView's annotated fields to views in its inflated layout, and can clear them
 * again. The constructor looks up each id in source and assigns the result straight into the
 * target's fields, so those fields must stay non-private and their types must match the classes
 * checked here. ButterKnife.bind in PayPickerView reaches this class through its name and its
 * (target, source) constructor. unbind then nulls the same fields and drops the stored target.
 */
package com.cyvabex.im.library.pay.ui.wallet;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvabex.im.R;

public class PayPickerView_ViewBinding implements Unbinder {
  /**
   * Held only so that unbind can clear its fields; unbind sets it to null to mark the bindings as
   * cleared.
   */
  private PayPickerView target;

  @UiThread
  public PayPickerView_ViewBinding(PayPickerView target, View source) {
    this.target = target;

    // findRequiredViewAsType throws an IllegalStateException if the id is not found under source,
    // or if the view found is not of the given class. The quoted field names appear only in those
    // error messages.
    target.mDiamondTxt = Utils.findRequiredViewAsType(source, R.id.pay_picker_diamond, "field 'mDiamondTxt'", TextView.class);
    target.mMoneyTxt = Utils.findRequiredViewAsType(source, R.id.pay_picker_money, "field 'mMoneyTxt'", TextView.class);
    target.mCloseBtn = Utils.findRequiredViewAsType(source, R.id.pay_picker_close, "field 'mCloseBtn'", ImageView.class);
    target.mTipTxt = Utils.findRequiredViewAsType(source, R.id.pay_picker_tip, "field 'mTipTxt'", TextView.class);
    target.mOoredooDiscountTxt = Utils.findRequiredViewAsType(source, R.id.pay_picker_ooredoo_discount, "field 'mOoredooDiscountTxt'", TextView.class);
    target.mEasyPointsDiscountTxt = Utils.findRequiredViewAsType(source, R.id.pay_picker_easypoints_discount, "field 'mEasyPointsDiscountTxt'", TextView.class);
    target.mWaveDiscountTxt = Utils.findRequiredViewAsType(source, R.id.pay_picker_wave_discount, "field 'mWaveDiscountTxt'", TextView.class);
    target.mGoogleDiscountTxt = Utils.findRequiredViewAsType(source, R.id.pay_picker_google_discount, "field 'mGoogleDiscountTxt'", TextView.class);
    target.mWechatDiscountTxt = Utils.findRequiredViewAsType(source, R.id.pay_picker_wechat_discount, "field 'mWechatDiscountTxt'", TextView.class);
    target.mOoredooOldTxt = Utils.findRequiredViewAsType(source, R.id.pay_picker_ooredoo_old_price, "field 'mOoredooOldTxt'", TextView.class);
    target.mEasyPointsOldTxt = Utils.findRequiredViewAsType(source, R.id.pay_picker_easypoints_old_price, "field 'mEasyPointsOldTxt'", TextView.class);
    target.mWaveOldTxt = Utils.findRequiredViewAsType(source, R.id.pay_picker_wave_old_price, "field 'mWaveOldTxt'", TextView.class);
    target.mGoogleOldTxt = Utils.findRequiredViewAsType(source, R.id.pay_picker_google_old_price, "field 'mGoogleOldTxt'", TextView.class);
    target.mWechatOldTxt = Utils.findRequiredViewAsType(source, R.id.pay_picker_wechat_old_price, "field 'mWechatOldTxt'", TextView.class);
    // Plain findRequiredView is used for fields declared as View, so no class check is needed.
    target.mOoredooLayout = Utils.findRequiredView(source, R.id.pay_picker_ooredoo, "field 'mOoredooLayout'");
    target.mEasyPointsLayout = Utils.findRequiredView(source, R.id.pay_picker_easypoints, "field 'mEasyPointsLayout'");
    target.mWaveLayout = Utils.findRequiredView(source, R.id.pay_picker_wave, "field 'mWaveLayout'");
    target.mGoogleLayout = Utils.findRequiredView(source, R.id.pay_picker_google, "field 'mGoogleLayout'");
    target.mWechatLayout = Utils.findRequiredView(source, R.id.pay_picker_wechat, "field 'mWechatLayout'");
    target.mRoot = Utils.findRequiredView(source, R.id.pay_picker_root, "field 'mRoot'");
    target.mWechatImg = Utils.findRequiredViewAsType(source, R.id.pay_picker_wechat_img, "field 'mWechatImg'", ImageView.class);
    target.mOoredooImg = Utils.findRequiredViewAsType(source, R.id.pay_picker_ooredoo_img, "field 'mOoredooImg'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PayPickerView target = this.target;
    // A second unbind throws instead of clearing an already cleared target again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDiamondTxt = null;
    target.mMoneyTxt = null;
    target.mCloseBtn = null;
    target.mTipTxt = null;
    target.mOoredooDiscountTxt = null;
    target.mEasyPointsDiscountTxt = null;
    target.mWaveDiscountTxt = null;
    target.mGoogleDiscountTxt = null;
    target.mWechatDiscountTxt = null;
    target.mOoredooOldTxt = null;
    target.mEasyPointsOldTxt = null;
    target.mWaveOldTxt = null;
    target.mGoogleOldTxt = null;
    target.mWechatOldTxt = null;
    target.mOoredooLayout = null;
    target.mEasyPointsLayout = null;
    target.mWaveLayout = null;
    target.mGoogleLayout = null;
    target.mWechatLayout = null;
    target.mRoot = null;
    target.mWechatImg = null;
    target.mOoredooImg = null;
  }
}
