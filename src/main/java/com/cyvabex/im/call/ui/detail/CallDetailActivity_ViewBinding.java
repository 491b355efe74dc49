/*
 * Wires the call-detail screen's views and click handlers into a CallDetailActivity and undoes
 * that wiring on unbind. The constructor looks up each view under the given source root and stores
 * it in the activity's fields. It also attaches debounced listeners that forward taps to the
 * activity's onClick methods. unbind may run only once, and afterwards the activity's view fields
 * are null and the listeners are removed.
 */
package com.cyvabex.im.call.ui.detail;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvabex.im.R;

public final class CallDetailActivity_ViewBinding implements Unbinder {
  private CallDetailActivity target;

  /**
   * These five references exist so unbind can clear the click listeners set on them.
   */
  private View imgBackView;

  private View imgTitleRightView;

  private View imgCloseView;

  private View imgDeleteView;

  private View voipLayoutView;

  /**
   * Must run on the UI thread. Required views throw if the layout lacks them, while optional
   * lookups and plain findViewById calls leave the field null.
   */
  @UiThread
  public CallDetailActivity_ViewBinding(final CallDetailActivity target, View source) {
    this.target = target;

    View view;
    // Plain findViewById does no type check and raises no error when the id is missing.
    target.mShadowTop = source.findViewById(R.id.img_shadow_tp);

    target.mStatusBarView = source.findViewById(R.id.status_bar_view);

    target.mTitleBgView = source.findViewById(R.id.view_bg);
    target.mTabBgView = source.findViewById(R.id.view_delete_bg);
    target.mRootView = source.findViewById(R.id.root_view);
    target.mRecyclerView = Utils.findOptionalViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mTxtTitle = Utils.findOptionalViewAsType(source, R.id.txt_title, "field 'mTxtTitle'", TextView.class);
    // A missing img_back throws here, with a message naming onClickBack, because the click binding
    // needs the view.
    view = Utils.findRequiredView(source, R.id.img_back, "method 'onClickBack'");
    target.mImgBack = view;
    imgBackView = view;
    // DebouncingOnClickListener drops extra taps that arrive before it re-enables itself on the
    // main thread, so a quick double tap does not call onClickBack twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.img_title_right, "method 'onClickTitleRight'");
    // Unlike the other required views, this one is cast to AppCompatImageView, and a view of
    // another type throws.
    target.mImgTitleRight = Utils.castView(view, R.id.img_title_right, "field 'mImgTitleRight'", AppCompatImageView.class);
    imgTitleRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTitleRight();
      }
    });
    view = Utils.findRequiredView(source, R.id.img_close, "method 'onClickCloseTab'");
    target.mImgTabClose = view;
    imgCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCloseTab();
      }
    });
    view = Utils.findRequiredView(source, R.id.img_delete, "method 'onClickDelete'");
    target.mImgTabDelete = view;
    imgDeleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDelete();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_voip, "method 'onClickVoip'");
    target.mVoipLayout = view;
    voipLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickVoip();
      }
    });
    // Optional lookups: if the layout has no such id, the field is simply null.
    target.mVoipingTitleView = Utils.findOptionalViewAsType(source, R.id.txt_call_name, "field 'mVoipingTitleView'", TextView.class);
    target.mVoipingIconView = Utils.findOptionalViewAsType(source, R.id.txt_call_icon, "field 'mVoipingIconView'", ImageView.class);
  }

  @Override
  public void unbind() {
    CallDetailActivity target = this.target;
    // Throws on a second call, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every bound field so the activity holds no stale view references after unbinding.
    target.mShadowTop = null;
    target.mStatusBarView = null;
    target.mTitleBgView = null;
    target.mTabBgView = null;
    target.mRootView = null;
    target.mRecyclerView = null;
    target.mTxtTitle = null;
    target.mImgBack = null;
    target.mImgTitleRight = null;
    target.mImgTabClose = null;
    target.mImgTabDelete = null;
    target.mVoipLayout = null;
    target.mVoipingTitleView = null;
    target.mVoipingIconView = null;

    // Listeners are removed through the saved view references, because the activity fields were
    // already nulled above.
    imgBackView.setOnClickListener(null);
    imgBackView = null;
    imgTitleRightView.setOnClickListener(null);
    imgTitleRightView = null;
    imgCloseView.setOnClickListener(null);
    imgCloseView = null;
    imgDeleteView.setOnClickListener(null);
    imgDeleteView = null;
    voipLayoutView.setOnClickListener(null);
    voipLayoutView = null;
  }
}
