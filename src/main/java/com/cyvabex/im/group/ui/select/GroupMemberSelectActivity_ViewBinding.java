/*
 * Binds GroupMemberSelectActivity's list, search box, search icon, divider, empty text, title bar
 * and root view to its fields, with no click handling. Every lookup is optional, so a missing view
 * leaves a null field. unbind is allowed once, and it nulls all seven fields after dropping its
 * target.
 */
package com.cyvabex.im.group.ui.select;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FTitleBar;

public final class GroupMemberSelectActivity_ViewBinding implements Unbinder {
  private GroupMemberSelectActivity target;

  @UiThread
  public GroupMemberSelectActivity_ViewBinding(GroupMemberSelectActivity target, View source) {
    this.target = target;

    target.mRootView = source.findViewById(R.id.root_view);
    target.mTitleBar = Utils.findOptionalViewAsType(source, R.id.title_bar_layout, "field 'mTitleBar'", FTitleBar.class);
    target.mRecyclerView = Utils.findOptionalViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mEdtSearchView = Utils.findOptionalViewAsType(source, R.id.edt_input, "field 'mEdtSearchView'", EditText.class);
    target.mImgSearch = Utils.findOptionalViewAsType(source, R.id.img_search_icon, "field 'mImgSearch'", AppCompatImageView.class);
    // mDividerTop and mRootView use findViewById directly, so they get no ButterKnife type check,
    // and a missing id yields null.
    target.mDividerTop = source.findViewById(R.id.divider_top);
    target.mEmptyView = Utils.findOptionalViewAsType(source, R.id.txt_empty_tips, "field 'mEmptyView'", TextView.class);
  }

  @Override
  public void unbind() {
    GroupMemberSelectActivity target = this.target;
    // Guards against a second unbind: the check throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootView = null;
    target.mTitleBar = null;
    target.mRecyclerView = null;
    target.mEdtSearchView = null;
    target.mImgSearch = null;
    target.mDividerTop = null;
    target.mEmptyView = null;
  }
}
