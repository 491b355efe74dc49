/*
 * Connects a CallMemberActivity to its layout views. The constructor looks up the root view, title
 * bar and recycler view inside the given source view and stores them in the activity's fields, and
 * unbind clears those fields again. unbind works only once: a second call finds the target already
 * null and throws.
 */
package com.cyvabex.im.call.ui.members;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FTitleBar;

public final class CallMemberActivity_ViewBinding implements Unbinder {
  private CallMemberActivity target;

  @UiThread
  public CallMemberActivity_ViewBinding(CallMemberActivity target, View source) {
    this.target = target;

    target.mRootView = source.findViewById(R.id.root_view);
    // The optional lookups leave the field null rather than failing when the layout has no view
    // with that id; the root view lookup likewise returns null if absent.
    target.mTitleBar = Utils.findOptionalViewAsType(source, R.id.title_bar_layout, "field 'mTitleBar'", FTitleBar.class);
    target.mRecyclerView = Utils.findOptionalViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    CallMemberActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootView = null;
    target.mTitleBar = null;
    target.mRecyclerView = null;
  }
}
