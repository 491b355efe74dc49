/*
 * Wires GroupInfoEditActivity to its layout: the constructor looks up each view under the given
 * root, stores it in the activity's fields, and attaches click listeners that forward to the
 * activity's onClick methods. Views found with findViewById or findOptionalViewAsType stay null
 * when the layout lacks them. Every view that carries a listener is required, and if one is
 * missing, construction stops with an exception. Each clickable view is also kept in a private
 * field of this class so that unbind can detach its listener. unbind clears every field the
 * constructor set and may run only once per instance.
 */
package com.cyvabex.im.group.ui.edit;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.group.widget.GroupItem;
import com.cyvabex.im.library.fresco.MLDraweeView;

/**
 * 群信息编辑
 */
public final class GroupInfoEditActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity. The constructor sets it and unbind resets it to null, which is how a
   * second unbind call is detected.
   */
  private GroupInfoEditActivity target;

  /**
   * Each view field here holds a clickable view so that unbind can remove its listener. All of
   * them are non-null once the constructor returns, because findRequiredView throws rather than
   * returning null.
   */
  private View viewAvatar;

  private View viewGroupName;

  private View viewGroupDesc;

  private View viewGroupNotice;

  private View viewGroupLink;

  private View viewBan;

  private View viewAdmin;

  private View viewMember;

  private View viewChatHistory;

  private View viewLiveHost;

  private View viewLiveIncome;

  private View viewShowInSquare;

  private View viewGroupTransfer;

  /**
   * The back button and the camera button have no activity field; they are kept here only so their
   * listeners can be removed.
   */
  private View viewBack;

  private View viewCamera;

  /**
   * Must run on the main thread since it touches views. The quoted descriptions passed to the
   * Utils helpers name the field or method involved and appear in the exception message when a
   * required view is missing or has the wrong type.
   */
  @UiThread
  public GroupInfoEditActivity_ViewBinding(GroupInfoEditActivity target, View source) {
    this.target = target;

    // Plain findViewById leaves the field null if the layout has no such id and applies no type
    // check.
    target.mRootView = source.findViewById(R.id.root_view);
    // An optional lookup returns null when the id is absent, but a view of a type other than
    // FTitleBar fails the cast.
    target.mTitleBar = Utils.findOptionalViewAsType(source, R.id.title_bar_layout, "field 'mTitleBar'", FTitleBar.class);
    target.mLayoutAvatar = source.findViewById(R.id.layout_avatar);
    View view;
    // A view that carries a click handler is required: findRequiredView throws
    // IllegalStateException when the id is not under source, so mAvatar is never null after this
    // point.
    view = Utils.findRequiredView(source, R.id.img_edit_avatar, "method 'onClickAvatar'");
    target.mAvatar = Utils.castView(view, R.id.img_edit_avatar, "field 'mAvatar'", MLDraweeView.class);
    viewAvatar = view;
    // ButterKnife's DebouncingOnClickListener ignores clicks on any debounced view until it is
    // re-enabled on the main thread, so a quick double tap runs onClickAvatar once. The anonymous
    // class captures the target parameter, which keeps the activity reachable until unbind removes
    // the listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAvatar();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_group_name, "method 'onClickGroupName'");
    target.mItemGroupName = Utils.castView(view, R.id.item_group_name, "field 'mItemGroupName'", GroupItem.class);
    viewGroupName = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickGroupName();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_group_desc, "method 'onClickGroupDesc'");
    target.mItemGroupDesc = Utils.castView(view, R.id.item_group_desc, "field 'mItemGroupDesc'", GroupItem.class);
    viewGroupDesc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickGroupDesc();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_group_notice, "method 'onClickGroupNotice'");
    target.mItemGroupNotice = Utils.castView(view, R.id.item_group_notice, "field 'mItemGroupNotice'", GroupItem.class);
    viewGroupNotice = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickGroupNotice();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_group_link, "method 'onClickGroupLink'");
    target.mItemGroupLink = Utils.castView(view, R.id.item_group_link, "field 'mItemGroupLink'", GroupItem.class);
    viewGroupLink = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickGroupLink();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_group_ban, "method 'onClickBan'");
    target.mItemBan = Utils.castView(view, R.id.item_group_ban, "field 'mItemBan'", GroupItem.class);
    viewBan = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBan();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_group_Admin, "method 'onClickAdmin'");
    target.mItemAdmin = Utils.castView(view, R.id.item_group_Admin, "field 'mItemAdmin'", GroupItem.class);
    viewAdmin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAdmin();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_group_member, "method 'onClickMember'");
    target.mItemMember = Utils.castView(view, R.id.item_group_member, "field 'mItemMember'", GroupItem.class);
    viewMember = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMember();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_group_chat_history, "method 'onClickChatHistory'");
    target.mItemChatHistory = Utils.castView(view, R.id.item_group_chat_history, "field 'mItemChatHistory'", GroupItem.class);
    viewChatHistory = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickChatHistory();
      }
    });
    // The live section container and its switch item are optional, but the host and income items
    // below are required. A layout that drops the whole section therefore fails at the host
    // lookup.
    target.mLayoutLive = source.findViewById(R.id.layout_live);
    target.mItemLiveSwitch = Utils.findOptionalViewAsType(source, R.id.item_group_live_switch, "field 'mItemLiveSwitch'", GroupItem.class);
    view = Utils.findRequiredView(source, R.id.item_group_live_host, "method 'onClickLiveHost'");
    target.mItemLiveHost = Utils.castView(view, R.id.item_group_live_host, "field 'mItemLiveHost'", GroupItem.class);
    viewLiveHost = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickLiveHost();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_group_live_income, "method 'onClickLiveIncome'");
    target.mItemLiveIncome = Utils.castView(view, R.id.item_group_live_income, "field 'mItemLiveIncome'", GroupItem.class);
    viewLiveIncome = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickLiveIncome();
      }
    });
    target.mLayoutPromotion = source.findViewById(R.id.layout_promotion);
    view = Utils.findRequiredView(source, R.id.item_group_show_in_square, "method 'onClickShowInSquare'");
    target.mItemShowInSquare = Utils.castView(view, R.id.item_group_show_in_square, "field 'mItemShowInSquare'", GroupItem.class);
    viewShowInSquare = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickShowInSquare();
      }
    });
    target.mTxtTitlePromotion = Utils.findOptionalViewAsType(source, R.id.txt_title_promotion, "field 'mTxtTitlePromotion'", TextView.class);
    target.mLayoutMange = source.findViewById(R.id.layout_manage);
    view = Utils.findRequiredView(source, R.id.item_group_transfer, "method 'onClickTransferOwnership'");
    target.mItemGroupTransfer = Utils.castView(view, R.id.item_group_transfer, "field 'mItemGroupTransfer'", GroupItem.class);
    viewGroupTransfer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickTransferOwnership();
      }
    });
    target.mTxtTitleBaseInfo = Utils.findOptionalViewAsType(source, R.id.txt_title_baseinfo, "field 'mTxtTitleBaseInfo'", TextView.class);
    target.mTxtTitleMember = Utils.findOptionalViewAsType(source, R.id.txt_title_member, "field 'mTxtTitleMember'", TextView.class);
    target.mTxtTitleLive = Utils.findOptionalViewAsType(source, R.id.txt_title_live, "field 'mTxtTitleLive'", TextView.class);
    target.mTxtTitleManage = Utils.findOptionalViewAsType(source, R.id.txt_title_manage, "field 'mTxtTitleManage'", TextView.class);
    // The divider fields are looked up by raw id and may stay null, so the activity must check
    // them before use.
    target.mDividerMember10 = source.findViewById(R.id.divider_member_10);
    target.mDividerLive10 = source.findViewById(R.id.divider_live_10);
    target.mDividerManage10 = source.findViewById(R.id.divider_manage_10);
    target.mDividerPromotion = source.findViewById(R.id.divider_promotion_10);
    // The back button is required even though no activity field keeps it. A layout without
    // base_title_bar_back_btn throws here, after every earlier field has already been assigned.
    view = Utils.findRequiredView(source, R.id.base_title_bar_back_btn, "method 'onClickBack'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack();
      }
    });
    // This is a second trigger for onClickAvatar: tapping the camera button and tapping the avatar
    // image run the same handler, so a change to that handler affects both.
    view = Utils.findRequiredView(source, R.id.btn_edit_camera, "method 'onClickAvatar'");
    viewCamera = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAvatar();
      }
    });
  }

  @Override
  public void unbind() {
    // Reads the target into a local and clears the field before anything else, so a second unbind
    // throws IllegalStateException instead of reaching the clean-up below.
    GroupInfoEditActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every activity field the constructor filled, including optional ones that may already
    // be null, so the activity no longer references the detached view tree.
    target.mRootView = null;
    target.mTitleBar = null;
    target.mLayoutAvatar = null;
    target.mAvatar = null;
    target.mItemGroupName = null;
    target.mItemGroupDesc = null;
    target.mItemGroupNotice = null;
    target.mItemGroupLink = null;
    target.mItemBan = null;
    target.mItemAdmin = null;
    target.mItemMember = null;
    target.mItemChatHistory = null;
    target.mLayoutLive = null;
    target.mItemLiveSwitch = null;
    target.mItemLiveHost = null;
    target.mItemLiveIncome = null;
    target.mLayoutPromotion = null;
    target.mItemShowInSquare = null;
    target.mTxtTitlePromotion = null;
    target.mLayoutMange = null;
    target.mItemGroupTransfer = null;
    target.mTxtTitleBaseInfo = null;
    target.mTxtTitleMember = null;
    target.mTxtTitleLive = null;
    target.mTxtTitleManage = null;
    target.mDividerMember10 = null;
    target.mDividerLive10 = null;
    target.mDividerManage10 = null;
    target.mDividerPromotion = null;

    // Removing each listener drops the anonymous class and the activity it captured. These calls
    // cannot hit null, because the constructor only completes after every required view was found.
    viewAvatar.setOnClickListener(null);
    viewAvatar = null;
    viewGroupName.setOnClickListener(null);
    viewGroupName = null;
    viewGroupDesc.setOnClickListener(null);
    viewGroupDesc = null;
    viewGroupNotice.setOnClickListener(null);
    viewGroupNotice = null;
    viewGroupLink.setOnClickListener(null);
    viewGroupLink = null;
    viewBan.setOnClickListener(null);
    viewBan = null;
    viewAdmin.setOnClickListener(null);
    viewAdmin = null;
    viewMember.setOnClickListener(null);
    viewMember = null;
    viewChatHistory.setOnClickListener(null);
    viewChatHistory = null;
    viewLiveHost.setOnClickListener(null);
    viewLiveHost = null;
    viewLiveIncome.setOnClickListener(null);
    viewLiveIncome = null;
    viewShowInSquare.setOnClickListener(null);
    viewShowInSquare = null;
    viewGroupTransfer.setOnClickListener(null);
    viewGroupTransfer = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewCamera.setOnClickListener(null);
    viewCamera = null;
  }
}
