/*
 * Binds the income screen's views into fields of a LiveInComeActivity and connects six clickable
 * views to its handler methods. Display fields come from optional lookups and stay null when a
 * view is missing. Each clickable view is looked up as required, so a layout without it fails
 * while the binding is built. Three of the clickable views are also stored as typed fields. Each
 * clickable view is kept in a private field here so that unbind can detach its listener after
 * clearing the target's fields.
 */
package com.cyvabex.im.live.ui.incom;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.group.widget.GroupSignedItem;
import com.cyvabex.im.live.widget.FDCarouselTxtView;

public final class LiveInComeActivity_ViewBinding implements Unbinder {
  private LiveInComeActivity target;

  /**
   * These six views keep the click listeners alive; unbind uses them to detach each listener.
   */
  private View viewWithdraw;

  private View viewBillCash;

  private View viewBillCoin;

  private View viewNotice;

  private View viewBack;

  private View viewQuestion;

  @UiThread
  public LiveInComeActivity_ViewBinding(final LiveInComeActivity target, View source) {
    this.target = target;

    View view;
    target.mRootView = source.findViewById(R.id.root_view);
    target.mTitleBar = Utils.findOptionalViewAsType(source, R.id.title_bar_layout, "field 'mTitleBar'", FTitleBar.class);
    target.mTxtNotice = Utils.findOptionalViewAsType(source, R.id.txt_notice, "field 'mTxtNotice'", FDCarouselTxtView.class);
    target.mTxtIncome = Utils.findOptionalViewAsType(source, R.id.txt_income, "field 'mTxtIncome'", TextView.class);
    target.mTxtIncomTitle = Utils.findOptionalViewAsType(source, R.id.txt_income_title, "field 'mTxtIncomTitle'", TextView.class);
    target.mTxtWithdraw = Utils.findOptionalViewAsType(source, R.id.txt_money, "field 'mTxtWithdraw'", TextView.class);
    // The same view serves both the onClickWithdrawal listener and the mTxtBtnWithdraw field, so
    // the lookup is required even though most fields are optional.
    view = Utils.findRequiredView(source, R.id.txt_btn_withdraw, "method 'onClickWithdrawal'");
    // castView checks that the found view is a TextView and throws with the field description if
    // it is not.
    target.mTxtBtnWithdraw = Utils.castView(view, R.id.txt_btn_withdraw, "field 'mTxtBtnWithdraw'", TextView.class);
    viewWithdraw = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickWithdrawal();
      }
    });
    target.mTxtTips = Utils.findOptionalViewAsType(source, R.id.txt_tips, "field 'mTxtTips'", TextView.class);
    // Untyped lookup; it stays null when layout_income is absent.
    target.mLayoutIncome = source.findViewById(R.id.layout_income);
    view = Utils.findRequiredView(source, R.id.item_bill_cash, "method 'onClickBillCash'");
    // castView fails unless item_bill_cash is a GroupSignedItem, so changing that view's class in
    // the layout breaks binding.
    target.mItemBillCash = Utils.castView(view, R.id.item_bill_cash, "field 'mItemBillCash'", GroupSignedItem.class);
    viewBillCash = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBillCash();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_bill_coin, "method 'onClickBillCoin'");
    target.mItemBillCoin = Utils.castView(view, R.id.item_bill_coin, "field 'mItemBillCoin'", GroupSignedItem.class);
    viewBillCoin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBillCoin();
      }
    });
    // layout_notice only receives a click handler and is not stored on the target.
    view = Utils.findRequiredView(source, R.id.layout_notice, "method 'onClickNotice'");
    viewNotice = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickNotice();
      }
    });
    view = Utils.findRequiredView(source, R.id.base_title_bar_back_btn, "method 'onClickBack'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack();
      }
    });
    // The right-hand title bar button opens the question handler; it must exist in the layout or
    // the constructor throws.
    view = Utils.findRequiredView(source, R.id.base_title_bar_right_btn, "method 'onClickQuestion'");
    viewQuestion = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickQuestion();
      }
    });
  }

  @Override
  public void unbind() {
    LiveInComeActivity target = this.target;
    // Rejects a second unbind, since the target reference was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootView = null;
    target.mTitleBar = null;
    target.mTxtNotice = null;
    target.mTxtIncome = null;
    target.mTxtIncomTitle = null;
    target.mTxtWithdraw = null;
    target.mTxtBtnWithdraw = null;
    target.mTxtTips = null;
    target.mLayoutIncome = null;
    target.mItemBillCash = null;
    target.mItemBillCoin = null;

    // All six listener views are non-null at this point because each came from a required lookup
    // in the constructor.
    viewWithdraw.setOnClickListener(null);
    viewWithdraw = null;
    viewBillCash.setOnClickListener(null);
    viewBillCash = null;
    viewBillCoin.setOnClickListener(null);
    viewBillCoin = null;
    viewNotice.setOnClickListener(null);
    viewNotice = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewQuestion.setOnClickListener(null);
    viewQuestion = null;
  }
}
