/*
 * Binds GroupSettingSingleActivity to its layout. The input container, edit field, content and
 * error texts are found optionally. The clear icon is required, cast to ImageView and given a
 * debounced click listener that calls onClickClear. unbind is valid once: it nulls the eight
 * activity fields and then detaches that listener through the binding's own reference.
 */
package com.cyvabex.im.group.ui.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.FontEditText;
import com.cyvabex.im.group.widget.FDRelativeLayout;

public final class GroupSettingSingleActivity_ViewBinding implements Unbinder {
  private GroupSettingSingleActivity target;

  /**
   * Needed because unbind nulls mImgClear on the activity before the listener is removed.
   */
  private View viewClear;

  @UiThread
  public GroupSettingSingleActivity_ViewBinding(final GroupSettingSingleActivity target,
      View source) {
    this.target = target;

    View view;
    target.mRootView = source.findViewById(R.id.root_view);
    target.mTitleBar = Utils.findOptionalViewAsType(source, R.id.title_bar_layout, "field 'mTitleBar'", FTitleBar.class);
    target.mLayoutEdtInput = Utils.findOptionalViewAsType(source, R.id.layout_input, "field 'mLayoutEdtInput'", FDRelativeLayout.class);
    target.mLayoutContent = source.findViewById(R.id.layout_content);
    target.mEdtView = Utils.findOptionalViewAsType(source, R.id.edt_input, "field 'mEdtView'", FontEditText.class);
    view = Utils.findRequiredView(source, R.id.img_clear, "method 'onClickClear'");
    // castView checks that the view already found is an ImageView and throws if it is not, and the
    // id and field name are used only in the error message.
    target.mImgClear = Utils.castView(view, R.id.img_clear, "field 'mImgClear'", ImageView.class);
    viewClear = view;
    // DebouncingOnClickListener ignores taps that follow the first one too quickly, so a double
    // tap does not run onClickClear twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickClear();
      }
    });
    target.mTxtContent = Utils.findOptionalViewAsType(source, R.id.txt_content, "field 'mTxtContent'", TextView.class);
    target.mTxtErrorTips = Utils.findOptionalViewAsType(source, R.id.txt_error_tips, "field 'mTxtErrorTips'", TextView.class);
  }

  @Override
  public void unbind() {
    GroupSettingSingleActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootView = null;
    target.mTitleBar = null;
    target.mLayoutEdtInput = null;
    target.mLayoutContent = null;
    target.mEdtView = null;
    target.mImgClear = null;
    target.mTxtContent = null;
    target.mTxtErrorTips = null;

    viewClear.setOnClickListener(null);
    viewClear = null;
  }
}
