/*
 * Binds GroupQrCodeActivity to its layout. The avatar, group name, QR image, prompt and scan-tip
 * texts and the code layout are looked up optionally. The back and save buttons are required, and
 * each gets a debounced click listener that calls onClickBack or onClickToSaveQrCode. Both button
 * views are stored on the activity and also in this binding. unbind nulls the ten activity fields,
 * then removes both listeners through the binding's own references.
 */
package com.cyvabex.im.group.ui.qrcode;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FontTextView;
import com.cyvabex.im.library.fresco.MLDraweeView;

public final class GroupQrCodeActivity_ViewBinding implements Unbinder {
  private GroupQrCodeActivity target;

  /**
   * These are separate copies of the button views, needed because unbind nulls mImgBack and
   * mImgSave before it removes the listeners.
   */
  private View viewBack;

  private View viewSave;

  @UiThread
  public GroupQrCodeActivity_ViewBinding(final GroupQrCodeActivity target, View source) {
    this.target = target;

    View view;
    target.mRootView = source.findViewById(R.id.root_view);
    target.mAvatar = Utils.findOptionalViewAsType(source, R.id.capture_code_avatar, "field 'mAvatar'", MLDraweeView.class);
    target.mTxtGroupName = Utils.findOptionalViewAsType(source, R.id.capture_code_first, "field 'mTxtGroupName'", FontTextView.class);
    target.mQrCodeView = Utils.findOptionalViewAsType(source, R.id.capture_code_img, "field 'mQrCodeView'", ImageView.class);
    target.mTxtPrompt = Utils.findOptionalViewAsType(source, R.id.capture_code_tx, "field 'mTxtPrompt'", TextView.class);
    target.mCodeLayout = source.findViewById(R.id.capture_code_layout);
    target.mTxtScanTips = Utils.findOptionalViewAsType(source, R.id.txt_scan_tips, "field 'mTxtScanTips'", TextView.class);
    target.mImgCodeBox = Utils.findOptionalViewAsType(source, R.id.capture_code_box, "field 'mImgCodeBox'", ImageView.class);
    // The local variable view is reused, so after the back button is wired it is reassigned to the
    // save button below.
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onClickBack'");
    // Assigned without castView, so the activity field holds the button as the plain View that was
    // found.
    target.mImgBack = view;
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_save, "method 'onClickToSaveQrCode'");
    target.mImgSave = view;
    viewSave = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickToSaveQrCode();
      }
    });
  }

  @Override
  public void unbind() {
    GroupQrCodeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootView = null;
    target.mAvatar = null;
    target.mTxtGroupName = null;
    target.mQrCodeView = null;
    target.mTxtPrompt = null;
    target.mCodeLayout = null;
    target.mTxtScanTips = null;
    target.mImgCodeBox = null;
    target.mImgBack = null;
    target.mImgSave = null;

    viewBack.setOnClickListener(null);
    viewBack = null;
    viewSave.setOnClickListener(null);
    viewSave = null;
  }
}
