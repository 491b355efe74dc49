/*
 * Binds LiveCreatActivity's annotated view fields. The constructor finds each id in the given root
 * view and assigns it to the matching field, failing if a view is missing or has the wrong type.
 * unbind clears the target reference and sets all nine fields back to null.
 */
package com.cyvabex.im.group.ui.creat;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.library.fresco.MLDraweeView;

public class LiveCreatActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind; a null value marks the bindings as cleared.
   */
  private LiveCreatActivity target;

  @UiThread
  public LiveCreatActivity_ViewBinding(LiveCreatActivity target, View source) {
    this.target = target;

    // The quoted field description appears in the error raised when the id is not found in source.
    target.mRoot = Utils.findRequiredView(source, R.id.live_creat_root, "field 'mRoot'");
    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.live_creat_title, "field 'mTitleBar'", FTitleBar.class);
    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.live_creat_avatar, "field 'mAvatar'", MLDraweeView.class);
    target.mCamera = Utils.findRequiredViewAsType(source, R.id.live_creat_camera, "field 'mCamera'", FloatingActionButton.class);
    target.mNamePre = Utils.findRequiredViewAsType(source, R.id.live_creat_name, "field 'mNamePre'", FEditPreference2.class);
    target.mIntroPre = Utils.findRequiredViewAsType(source, R.id.live_creat_intro, "field 'mIntroPre'", FEditPreference2.class);
    target.mTagTxt = Utils.findRequiredViewAsType(source, R.id.live_creat_tag_title, "field 'mTagTxt'", TextView.class);
    target.mTagView = Utils.findRequiredViewAsType(source, R.id.live_creat_tag, "field 'mTagView'", TagSelectView.class);
    target.mBottomTxt = Utils.findRequiredViewAsType(source, R.id.live_creat_bottom_txt, "field 'mBottomTxt'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LiveCreatActivity target = this.target;
    // A second call to unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these assignments, any use of the views through the activity fields fails with a null
    // reference.
    target.mRoot = null;
    target.mTitleBar = null;
    target.mAvatar = null;
    target.mCamera = null;
    target.mNamePre = null;
    target.mIntroPre = null;
    target.mTagTxt = null;
    target.mTagView = null;
    target.mBottomTxt = null;
  }
}
