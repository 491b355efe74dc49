/*
 * Binds GroupInfoActivity to its layout: the constructor finds each view under the root, assigns
 * it to the activity's fields, and attaches listeners that call back into the activity. Plain and
 * optional lookups may leave fields null, whereas every view with a listener must exist or
 * construction throws. Clickable views are also held in this class's own fields. After clearing
 * the activity's fields, unbind uses them to detach the listeners, and it may be called only once.
 * The group link item is the only one with both a click and a long-click listener.
 */
package com.cyvabex.im.group.ui.info;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.base.views.PicsView;
import com.cyvabex.im.group.widget.GroupItem;

/**
 * 群信息
 */
public final class GroupInfoActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind. A null value means the bindings are gone, and a further unbind call throws.
   */
  private GroupInfoActivity target;

  /**
   * Views that carry listeners, kept for unbind. All are non-null once the constructor returns,
   * since each came from findRequiredView.
   */
  private View viewPics;

  private View viewActionMore;

  private View viewEdit;

  private View viewChat;

  private View viewNotice;

  private View viewUpgrade;

  private View viewLink;

  private View viewQrcode;

  private View viewAllMembers;

  private View viewJoinGroup;

  private View viewMemberAdd;

  private View viewSearch;

  /**
   * Holds the back text view, which has no activity field and is bound only for its listener.
   */
  private View viewBack;

  /**
   * Main thread only. The quoted descriptions passed to Utils name the field or method and show up
   * in the exception when a required view is missing or a cast fails.
   */
  @UiThread
  public GroupInfoActivity_ViewBinding(GroupInfoActivity target, View source) {
    this.target = target;

    target.mRootView = source.findViewById(R.id.root_view);
    target.mShadowTop = source.findViewById(R.id.shadow_top);
    // Optional and typed: the result is null if nested_scrollview is absent, and an exception is
    // thrown if it is present but not a NestedScrollView.
    target.mScrollView = Utils.findOptionalViewAsType(source, R.id.nested_scrollview, "field 'mScrollView'", NestedScrollView.class);
    View view;
    // The pics view must exist because it carries a click handler. It is both stored on the
    // activity as a PicsView and kept in viewPics for unbind.
    view = Utils.findRequiredView(source, R.id.pics_view, "method 'onClickPic'");
    target.mPicsView = Utils.castView(view, R.id.pics_view, "field 'mPicsView'", PicsView.class);
    viewPics = view;
    // Debouncing ignores a click that arrives before the listeners are re-enabled on the main
    // thread, so a rapid double tap runs onClickPic once. The listener holds the target parameter
    // until unbind removes it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPic();
      }
    });
    target.mStatusBarView = source.findViewById(R.id.status_bar_view);
    target.mTitleBgView = source.findViewById(R.id.view_bg);
    target.mTxtTitle = Utils.findOptionalViewAsType(source, R.id.txt_title, "field 'mTxtTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.img_title_right, "method 'onClickMoreAction'");
    // Stored as a plain View with no cast, so any view type at img_title_right is accepted. The
    // same holds for the edit icon and the member-add layout.
    target.mImgActionMore = view;
    viewActionMore = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMoreAction();
      }
    });
    view = Utils.findRequiredView(source, R.id.img_title_edit, "method 'onClickEdit'");
    target.mImgEditView = view;
    viewEdit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEdit();
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_btn_chat, "method 'onClickChat'");
    target.mImgChat = Utils.castView(view, R.id.txt_btn_chat, "field 'mImgChat'", FloatingActionButton.class);
    viewChat = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickChat();
      }
    });
    target.mTxtGroupName = Utils.findOptionalViewAsType(source, R.id.txt_groupname, "field 'mTxtGroupName'", TextView.class);
    target.mTxtGroupMemberCnt = Utils.findOptionalViewAsType(source, R.id.txt_member_count, "field 'mTxtGroupMemberCnt'", TextView.class);
    target.mItemDesc = Utils.findOptionalViewAsType(source, R.id.item_desc, "field 'mItemDesc'", GroupItem.class);
    view = Utils.findRequiredView(source, R.id.item_notice, "method 'onClickNotice'");
    target.mItemNotice = Utils.castView(view, R.id.item_notice, "field 'mItemNotice'", GroupItem.class);
    viewNotice = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickNotice();
      }
    });
    target.mDividerBaseInfo10 = source.findViewById(R.id.divider_baseinfo_10);
    view = Utils.findRequiredView(source, R.id.item_upgrade, "method 'onClickUpgrade'");
    target.mItemUpgrade = Utils.castView(view, R.id.item_upgrade, "field 'mItemUpgrade'", GroupItem.class);
    viewUpgrade = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickUpgrade();
      }
    });
    // The description names both handlers, so a missing item_link reports that both the click and
    // the long-click bindings failed.
    view = Utils.findRequiredView(source, R.id.item_link, "method 'onClickGroupLink' and method 'onLongClickGroupLink'");
    target.mItemLink = Utils.castView(view, R.id.item_link, "field 'mItemLink'", GroupItem.class);
    viewLink = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickGroupLink();
      }
    });
    // The activity's boolean is handed back to Android as is. True consumes the long press so no
    // click follows on release; false lets the normal click, and so onClickGroupLink, still fire.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onLongClickGroupLink();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_qrcode, "method 'onClickQrCode'");
    target.mItemQrcode = Utils.castView(view, R.id.item_qrcode, "field 'mItemQrcode'", GroupItem.class);
    viewQrcode = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickQrCode();
      }
    });
    // The member and avatar lists are optional, so the activity must handle either being null
    // before using it.
    target.mRecyclerMemberView = Utils.findOptionalViewAsType(source, R.id.recyclerView_member, "field 'mRecyclerMemberView'", RecyclerView.class);
    target.mTxtGroupMemberCntAdd = Utils.findOptionalViewAsType(source, R.id.txt_member_count_add, "field 'mTxtGroupMemberCntAdd'", TextView.class);
    target.mRecyclerAvatarView = Utils.findOptionalViewAsType(source, R.id.recyclerView_avatar, "field 'mRecyclerAvatarView'", RecyclerView.class);
    target.mDividerRecycler10 = source.findViewById(R.id.divider_recyclerView_10);
    view = Utils.findRequiredView(source, R.id.txt_all_members, "method 'onClickAllMembers'");
    target.mTxtMemberAllView = Utils.castView(view, R.id.txt_all_members, "field 'mTxtMemberAllView'", TextView.class);
    viewAllMembers = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAllMembers();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_join_group, "method 'onClickAddGroup'");
    target.mItemJoinGroup = Utils.castView(view, R.id.item_join_group, "field 'mItemJoinGroup'", GroupItem.class);
    viewJoinGroup = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAddGroup();
      }
    });
    target.mDividerJoinGroup10 = source.findViewById(R.id.divider_join_group_10);
    target.mDividerAddItem = source.findViewById(R.id.item_add_divider_bottom);
    target.mMenuDepend = source.findViewById(R.id.menu_depend);
    target.mLayoutMemberHead = source.findViewById(R.id.layout_member_head);
    view = Utils.findRequiredView(source, R.id.layout_member_add, "method 'onclickInviteMember'");
    target.mLayoutMemberAdd = view;
    viewMemberAdd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onclickInviteMember();
      }
    });
    target.mTxtMemberAdd = Utils.findOptionalViewAsType(source, R.id.txt_item_add, "field 'mTxtMemberAdd'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_search, "method 'onClickSearch'");
    target.mImgSearch = Utils.castView(view, R.id.btn_search, "field 'mImgSearch'", AppCompatImageView.class);
    viewSearch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSearch();
      }
    });
    target.mImgAddPerson = Utils.findOptionalViewAsType(source, R.id.img_add_person, "field 'mImgAddPerson'", AppCompatImageView.class);
    // Required even though no field keeps it. A layout without txt_back throws here after every
    // earlier view has been assigned, leaving the activity partly bound.
    view = Utils.findRequiredView(source, R.id.txt_back, "method 'onClickBack'");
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
    // Clears this.target first, so a repeated unbind throws IllegalStateException rather than
    // running the clean-up twice.
    GroupInfoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every activity field set in the constructor is reset, optional ones included, so the
    // activity drops its references to the old view tree.
    target.mRootView = null;
    target.mShadowTop = null;
    target.mScrollView = null;
    target.mPicsView = null;
    target.mStatusBarView = null;
    target.mTitleBgView = null;
    target.mTxtTitle = null;
    target.mImgActionMore = null;
    target.mImgEditView = null;
    target.mImgChat = null;
    target.mTxtGroupName = null;
    target.mTxtGroupMemberCnt = null;
    target.mItemDesc = null;
    target.mItemNotice = null;
    target.mDividerBaseInfo10 = null;
    target.mItemUpgrade = null;
    target.mItemLink = null;
    target.mItemQrcode = null;
    target.mRecyclerMemberView = null;
    target.mTxtGroupMemberCntAdd = null;
    target.mRecyclerAvatarView = null;
    target.mDividerRecycler10 = null;
    target.mTxtMemberAllView = null;
    target.mItemJoinGroup = null;
    target.mDividerJoinGroup10 = null;
    target.mDividerAddItem = null;
    target.mMenuDepend = null;
    target.mLayoutMemberHead = null;
    target.mLayoutMemberAdd = null;
    target.mTxtMemberAdd = null;
    target.mImgSearch = null;
    target.mImgAddPerson = null;

    // Detaching each listener releases the anonymous class and the activity it captured. No null
    // check is needed because all these fields were filled by required lookups.
    viewPics.setOnClickListener(null);
    viewPics = null;
    viewActionMore.setOnClickListener(null);
    viewActionMore = null;
    viewEdit.setOnClickListener(null);
    viewEdit = null;
    viewChat.setOnClickListener(null);
    viewChat = null;
    viewNotice.setOnClickListener(null);
    viewNotice = null;
    viewUpgrade.setOnClickListener(null);
    viewUpgrade = null;
    // The link item was given two listeners, so both are removed; the long-click one would
    // otherwise keep the activity reachable through its captured target.
    viewLink.setOnClickListener(null);
    viewLink.setOnLongClickListener(null);
    viewLink = null;
    viewQrcode.setOnClickListener(null);
    viewQrcode = null;
    viewAllMembers.setOnClickListener(null);
    viewAllMembers = null;
    viewJoinGroup.setOnClickListener(null);
    viewJoinGroup = null;
    viewMemberAdd.setOnClickListener(null);
    viewMemberAdd = null;
    viewSearch.setOnClickListener(null);
    viewSearch = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
