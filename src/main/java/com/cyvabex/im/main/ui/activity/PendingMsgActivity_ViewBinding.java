/*
 * Connects PendingMsgActivity's bound fields to views found inside a source view, and releases
 * them again. The constructor looks up the title bar, swipe layout, recycler and root view by id,
 * checking the type where a class is given, and writes them into the activity's fields. unbind
 * nulls those fields and this binding's target, so calling it twice throws IllegalStateException.
 */
package com.cyvabex.im.main.ui.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FTitleBar;

public class PendingMsgActivity_ViewBinding implements Unbinder {
  private PendingMsgActivity target;

  @UiThread
  public PendingMsgActivity_ViewBinding(PendingMsgActivity target, View source) {
    this.target = target;

    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.titlebar, "field 'mTitleBar'", FTitleBar.class);
    target.mSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.swiperefresh, "field 'mSwipeRefresh'", SwipeRefreshLayout.class);
    target.mRecycler = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecycler'", RecyclerView.class);
    target.mRootView = Utils.findRequiredView(source, R.id.root_view, "field 'mRootView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    PendingMsgActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBar = null;
    target.mSwipeRefresh = null;
    target.mRecycler = null;
    target.mRootView = null;
  }
}
