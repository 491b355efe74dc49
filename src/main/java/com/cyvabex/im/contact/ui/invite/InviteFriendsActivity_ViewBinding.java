/*
 * Wires the invite-friends screen's views into the activity's fields on construction and sets
 * those fields back to null on unbind. Root view and permission layout come from plain
 * findViewById. The title bar, recycler and permission bar go through the optional typed lookup,
 * which leaves the field null when the id is absent and uses the quoted field name in its error
 * when the view has the wrong type.
 */
package com.cyvabex.im.contact.ui.invite;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FPermissionBar;
import com.cyvabex.im.base.views.FTitleBar;

public final class InviteFriendsActivity_ViewBinding implements Unbinder {
  private InviteFriendsActivity target;

  @UiThread
  public InviteFriendsActivity_ViewBinding(InviteFriendsActivity target, View source) {
    this.target = target;

    target.mRootView = source.findViewById(R.id.root_view);
    target.mTitleBar = Utils.findOptionalViewAsType(source, R.id.layout_title, "field 'mTitleBar'", FTitleBar.class);
    target.mLayoutPermission = source.findViewById(R.id.layout_permission);
    target.mRecyclerView = Utils.findOptionalViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mPermissionBar = Utils.findOptionalViewAsType(source, R.id.permission_bar, "field 'mPermissionBar'", FPermissionBar.class);
  }

  @Override
  public void unbind() {
    InviteFriendsActivity target = this.target;
    // A second unbind call fails here because the first call already cleared target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootView = null;
    target.mTitleBar = null;
    target.mLayoutPermission = null;
    target.mRecyclerView = null;
    target.mPermissionBar = null;
  }
}
