/*
 * Binds the conversation-list fragment's views. The constructor looks up five views by id inside
 * the given source view and stores them in the fragment's fields, and unbind clears those fields
 * again. unbind may run only once per binder, because a second call throws.
 */
package com.cyvabex.im.chat.fragment;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.views.ProgressWidthNumber;

public class ConverListFragment_ViewBinding implements Unbinder {
  private ConverListFragment target;

  @UiThread
  public ConverListFragment_ViewBinding(ConverListFragment target, View source) {
    this.target = target;

    // If the id is absent or the view has another class, the lookup throws IllegalStateException,
    // and the message contains the quoted field name.
    target.mRootLayout = Utils.findRequiredViewAsType(source, R.id.conv_root, "field 'mRootLayout'", FrameLayout.class);
    target.mSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.swiperefresh, "field 'mSwipeRefresh'", SwipeRefreshLayout.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mListView'", RecyclerView.class);
    target.mProgressNumber = Utils.findRequiredViewAsType(source, R.id.progress_num, "field 'mProgressNumber'", ProgressWidthNumber.class);
    target.mEmptyView = Utils.findRequiredView(source, R.id.empty_view, "field 'mEmptyView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    ConverListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootLayout = null;
    target.mSwipeRefresh = null;
    target.mListView = null;
    target.mProgressNumber = null;
    target.mEmptyView = null;
  }
}
