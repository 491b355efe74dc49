/*
 * Binds GroupLiveSignedActivity's fields to the views in its layout and clears them again, with no
 * click handling. Every lookup is optional, so a view absent from the layout leaves its field null
 * instead of failing, and the activity has to allow for that. unbind drops the target reference
 * first and then nulls all eleven fields, so calling it twice throws IllegalStateException.
 */
package com.cyvabex.im.group.ui.live;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.group.widget.GroupSignedItem;
import com.cyvabex.im.library.fresco.MLDraweeView;

public final class GroupLiveSignedActivity_ViewBinding implements Unbinder {
  private GroupLiveSignedActivity target;

  @UiThread
  public GroupLiveSignedActivity_ViewBinding(GroupLiveSignedActivity target, View source) {
    this.target = target;

    // findOptionalViewAsType also casts, so a view that has this id but a different type throws
    // instead of being stored.
    target.mImgAvatar = Utils.findOptionalViewAsType(source, R.id.img_host_avatar, "field 'mImgAvatar'", MLDraweeView.class);
    target.mTxtHostName = Utils.findOptionalViewAsType(source, R.id.txt_host_name, "field 'mTxtHostName'", TextView.class);
    target.mTxtHostAction = Utils.findOptionalViewAsType(source, R.id.txt_host_action, "field 'mTxtHostAction'", TextView.class);
    target.mImgGroupIcon = Utils.findOptionalViewAsType(source, R.id.img_group_icon, "field 'mImgGroupIcon'", MLDraweeView.class);
    target.mTxtGroupName = Utils.findOptionalViewAsType(source, R.id.txt_groupname, "field 'mTxtGroupName'", TextView.class);
    // The four signed items share one widget type, GroupSignedItem, and are told apart only by
    // their resource ids.
    target.mItemDuration = Utils.findOptionalViewAsType(source, R.id.item_signed_duration, "field 'mItemDuration'", GroupSignedItem.class);
    target.mItemSplit = Utils.findOptionalViewAsType(source, R.id.item_signed_split, "field 'mItemSplit'", GroupSignedItem.class);
    target.mItemWay = Utils.findOptionalViewAsType(source, R.id.item_signed_way, "field 'mItemWay'", GroupSignedItem.class);
    target.mItemTime = Utils.findOptionalViewAsType(source, R.id.item_signed_time, "field 'mItemTime'", GroupSignedItem.class);
    target.mTxtSendSigned = Utils.findOptionalViewAsType(source, R.id.txt_send_live_signed, "field 'mTxtSendSigned'", TextView.class);
    target.mTxtAbout = Utils.findOptionalViewAsType(source, R.id.txt_signed_about, "field 'mTxtAbout'", TextView.class);
  }

  @Override
  public void unbind() {
    GroupLiveSignedActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields is what makes a second unbind fail the check above instead
    // of touching the activity again.
    this.target = null;

    target.mImgAvatar = null;
    target.mTxtHostName = null;
    target.mTxtHostAction = null;
    target.mImgGroupIcon = null;
    target.mTxtGroupName = null;
    target.mItemDuration = null;
    target.mItemSplit = null;
    target.mItemWay = null;
    target.mItemTime = null;
    target.mTxtSendSigned = null;
    target.mTxtAbout = null;
  }
}
