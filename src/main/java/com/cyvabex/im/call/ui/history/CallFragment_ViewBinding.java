/*
 * Binds the call-history fragment's root, refresh, list, empty-state and network-tip views into a
 * CallFragment and clears them on unbind. No click handlers are attached, so unbind only has to
 * null the fields.
 */
package com.cyvabex.im.call.ui.history;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvabex.im.R;

public final class CallFragment_ViewBinding implements Unbinder {
  private CallFragment target;

  @UiThread
  public CallFragment_ViewBinding(CallFragment target, View source) {
    this.target = target;

    // Every lookup here is optional: a missing id leaves the field null instead of throwing. A
    // view of the wrong type on a typed lookup still throws.
    target.mRootView = source.findViewById(R.id.root_view);
    target.mSwipeRefreshView = Utils.findOptionalViewAsType(source, R.id.swiperefresh, "field 'mSwipeRefreshView'", SwipeRefreshLayout.class);
    target.mRecyclerView = Utils.findOptionalViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mLayoutEmpty = source.findViewById(R.id.layout_empty);
    target.mTxtEmptyTips = Utils.findOptionalViewAsType(source, R.id.txt_empty_tips, "field 'mTxtEmptyTips'", TextView.class);
    target.mTxtNetworkTips = Utils.findOptionalViewAsType(source, R.id.network_tip_text, "field 'mTxtNetworkTips'", TextView.class);
    target.mLayoutNetWorkTips = source.findViewById(R.id.network_tip_area);
  }

  @Override
  public void unbind() {
    CallFragment target = this.target;
    // A second unbind throws, because target was set to null on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootView = null;
    target.mSwipeRefreshView = null;
    target.mRecyclerView = null;
    target.mLayoutEmpty = null;
    target.mTxtEmptyTips = null;
    target.mTxtNetworkTips = null;
    target.mLayoutNetWorkTips = null;
  }
}
