/*
 * Connects a ContactFragment to the views inside a given root view and later undoes that link. The
 * constructor looks up each view by id, stores it in a field of the fragment, and for the eight
 * tappable rows attaches a listener that calls the matching fragment method. It also keeps its own
 * reference to those eight views. unbind clears the fragment fields, removes the listeners through
 * the kept references and drops them, so it must follow the constructor and may run only once per
 * instance.
 */
package com.cyvabex.im.contact.ui;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvabex.im.R;

public final class ContactFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound; unbind sets it to null, which is how a second unbind call is detected.
   */
  private ContactFragment target;

  /**
   * Kept only so unbind can remove the click listener from this view; the same holds for the other
   * seven view fields below.
   */
  private View viewAddByMatch;

  private View viewAddByQrcode;

  private View viewAddByPhone;

  private View viewInviteByMessenger;

  private View viewInviteByPhone;

  private View viewInviteByFacebook;

  private View viewInviteByLink;

  private View viewInviteByMore;

  /**
   * Must run on the UI thread. When an id is missing from source, findRequiredView throws
   * IllegalStateException carrying the description string, so a layout without any of the eight
   * tappable rows fails here. Optional lookups and plain findViewById calls leave the field null
   * instead.
   */
  @UiThread
  public ContactFragment_ViewBinding(final ContactFragment target, View source) {
    this.target = target;

    // Optional and cast to NestedScrollView: a missing id leaves mRootView null, while a view of
    // another type makes the call throw.
    target.mRootView = Utils.findOptionalViewAsType(source, R.id.root_view, "field 'mRootView'", NestedScrollView.class);
    View view;
    // The same view object goes to the fragment field and to the local field, so unbind can still
    // reach it after clearing the fragment's copy.
    view = Utils.findRequiredView(source, R.id.txt_contact_add_by_match, "method 'onClickMeet'");
    target.mTxtAddByMatch = view;
    viewAddByMatch = view;
    // DebouncingOnClickListener drops rapid repeat taps, so a quick double tap calls onClickMeet
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMeet();
      }
    });
    // Plain lookups: unlike the required rows, these views may be absent and then leave their
    // fields null with no error.
    target.mLayoutMeet = source.findViewById(R.id.layout_meet);
    target.mTxtTitleMatch = source.findViewById(R.id.txt_title_match);
    target.mTxtBottleUnread = Utils.findOptionalViewAsType(source, R.id.txt_bottle_unread, "field 'mTxtBottleUnread'", TextView.class);
    target.mTxtBottleTips = Utils.findOptionalViewAsType(source, R.id.txt_bottle_tips, "field 'mTxtBottleTips'", TextView.class);
    target.mTxtTitleAdd = source.findViewById(R.id.txt_title_add);
    view = Utils.findRequiredView(source, R.id.txt_contact_add_by_phone, "method 'onClickAddByPhone'");
    target.mTxtAddByPhone = view;
    viewAddByPhone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAddByPhone();
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_contact_add_by_qrcode, "method 'onClickAddByQrcode'");
    target.mTxtAddByQrcode = view;
    viewAddByQrcode = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAddByQrcode();
      }
    });
    target.mTxtTitleInvite = source.findViewById(R.id.txt_title_invite);
    view = Utils.findRequiredView(source, R.id.txt_contact_invite_by_phone, "method 'onClickInviteByPhone'");
    target.mTxtInviteByPhone = view;
    viewInviteByPhone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickInviteByPhone();
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_contact_invite_by_facebook, "method 'onClickInviteByFacebook'");
    target.mTxtInviteByFacebook = view;
    viewInviteByFacebook = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickInviteByFacebook();
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_contact_invite_by_messenger, "method 'onClickInviteByMessenger'");
    target.mTxtInviteByMessenger = view;
    viewInviteByMessenger = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickInviteByMessenger();
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_contact_invite_by_link, "method 'onClickInviteByLink'");
    target.mTxtInviteByLink = view;
    viewInviteByLink = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickInviteByLink();
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_contact_invite_by_more, "method 'onClickInviteByMoreWay'");
    target.mTxtInviteByMore = view;
    viewInviteByMore = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickInviteByMoreWay();
      }
    });
    // Seven dividers, each optional; the layout decides which of them exist.
    target.mDivider01View = source.findViewById(R.id.item_divider01);
    target.mDivider02View = source.findViewById(R.id.item_divider02);
    target.mDivider03View = source.findViewById(R.id.item_divider03);
    target.mDivider04View = source.findViewById(R.id.item_divider04);
    target.mDivider05View = source.findViewById(R.id.item_divider05);
    target.mDivider06View = source.findViewById(R.id.item_divider06);
    target.mDivider07View = source.findViewById(R.id.item_divider07);
  }

  /**
   * Throws on a second call because target is already null. Fragment fields are cleared first,
   * then listeners are removed through this object's own references, since the fragment's copies
   * are null by then.
   */
  @Override
  public void unbind() {
    ContactFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootView = null;
    target.mTxtAddByMatch = null;
    target.mLayoutMeet = null;
    target.mTxtTitleMatch = null;
    target.mTxtBottleUnread = null;
    target.mTxtBottleTips = null;
    target.mTxtTitleAdd = null;
    target.mTxtAddByPhone = null;
    target.mTxtAddByQrcode = null;
    target.mTxtTitleInvite = null;
    target.mTxtInviteByPhone = null;
    target.mTxtInviteByFacebook = null;
    target.mTxtInviteByMessenger = null;
    target.mTxtInviteByLink = null;
    target.mTxtInviteByMore = null;
    target.mDivider01View = null;
    target.mDivider02View = null;
    target.mDivider03View = null;
    target.mDivider04View = null;
    target.mDivider05View = null;
    target.mDivider06View = null;
    target.mDivider07View = null;

    // Removing each listener lets the view drop the anonymous listener, which holds a reference to
    // the fragment.
    viewAddByMatch.setOnClickListener(null);
    viewAddByMatch = null;
    viewAddByPhone.setOnClickListener(null);
    viewAddByPhone = null;
    viewAddByQrcode.setOnClickListener(null);
    viewAddByQrcode = null;
    viewInviteByPhone.setOnClickListener(null);
    viewInviteByPhone = null;
    viewInviteByFacebook.setOnClickListener(null);
    viewInviteByFacebook = null;
    viewInviteByMessenger.setOnClickListener(null);
    viewInviteByMessenger = null;
    viewInviteByLink.setOnClickListener(null);
    viewInviteByLink = null;
    viewInviteByMore.setOnClickListener(null);
    viewInviteByMore = null;
  }
}
