/*
 * Binds GroupOwnerLiveListActivity to its layout: the root view, title bar, list and empty-state
 * text go into the activity's fields, and the title bar's back button forwards debounced clicks to
 * onClickBack. unbind nulls those fields and detaches the listener, and it is valid once per
 * binding.
 */
package com.cyvabex.im.group.ui.live;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FTitleBar;

public final class GroupOwnerLiveListActivity_ViewBinding implements Unbinder {
  private GroupOwnerLiveListActivity target;

  /**
   * The back button has no field on the activity, so this reference is the only way unbind can
   * reach it to remove the listener.
   */
  private View viewBack;

  @UiThread
  public GroupOwnerLiveListActivity_ViewBinding(final GroupOwnerLiveListActivity target,
      View source) {
    this.target = target;

    View view;
    // Plain findViewById applies no ButterKnife type check and yields null when root_view is
    // absent.
    target.mRootView = source.findViewById(R.id.root_view);
    target.mTitleBar = Utils.findOptionalViewAsType(source, R.id.title_bar_layout, "field 'mTitleBar'", FTitleBar.class);
    target.mRecyclerView = Utils.findOptionalViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mTxtEmptyView = Utils.findOptionalViewAsType(source, R.id.txt_empty_tips, "field 'mTxtEmptyView'", TextView.class);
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
    GroupOwnerLiveListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootView = null;
    target.mTitleBar = null;
    target.mRecyclerView = null;
    target.mTxtEmptyView = null;

    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
