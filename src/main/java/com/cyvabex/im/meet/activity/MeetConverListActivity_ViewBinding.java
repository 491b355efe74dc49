package com.cyvabex.im.meet.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.views.ProgressWidthNumber;

/**
 * View binding for MeetConverListActivity. It binds fields only, with no click handlers.
 */
public class MeetConverListActivity_ViewBinding implements Unbinder {
  private MeetConverListActivity target;

  @UiThread
  public MeetConverListActivity_ViewBinding(MeetConverListActivity target, View source) {
    this.target = target;

    // Each id must exist in the activity's layout, or findRequiredViewAsType throws. It also
    // checks that the view is of the given class.
    target.mRootLayout = Utils.findRequiredViewAsType(source, R.id.conv_root, "field 'mRootLayout'", FrameLayout.class);
    target.mSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.swiperefresh, "field 'mSwipeRefresh'", SwipeRefreshLayout.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mListView'", RecyclerView.class);
    target.mProgressNumber = Utils.findRequiredViewAsType(source, R.id.progress_num, "field 'mProgressNumber'", ProgressWidthNumber.class);
    target.mEmptyView = Utils.findRequiredView(source, R.id.empty_view, "field 'mEmptyView'");
    target.mSelectCount = Utils.findRequiredViewAsType(source, R.id.select_count, "field 'mSelectCount'", TextView.class);
    target.mCloseImg = Utils.findRequiredViewAsType(source, R.id.close_img, "field 'mCloseImg'", ImageView.class);
    target.mAsReadImg = Utils.findRequiredViewAsType(source, R.id.read_as_icon, "field 'mAsReadImg'", ImageView.class);
    target.mDeleteImg = Utils.findRequiredViewAsType(source, R.id.delete_img, "field 'mDeleteImg'", ImageView.class);
    target.mSelectLayout = Utils.findRequiredView(source, R.id.layout_action_edit, "field 'mSelectLayout'");
  }

  @Override
  @CallSuper
  public void unbind() {
    MeetConverListActivity target = this.target;
    // A second unbind() throws because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields releases the views held by the activity once it is unbound.
    target.mRootLayout = null;
    target.mSwipeRefresh = null;
    target.mListView = null;
    target.mProgressNumber = null;
    target.mEmptyView = null;
    target.mSelectCount = null;
    target.mCloseImg = null;
    target.mAsReadImg = null;
    target.mDeleteImg = null;
    target.mSelectLayout = null;
  }
}
