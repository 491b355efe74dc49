/*
 * Connects an FDCameraActivity's view fields to views found under a source view, and routes five
 * button clicks to the activity's handler methods. unbind later undoes both steps. The constructor
 * runs on the UI thread before the activity uses these fields. After unbind, every bound field is
 * null and the buttons no longer call into the activity.
 */
package com.cyvabex.im.camera;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.base.views.VideoTextureView;

public final class FDCameraActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null target marks the binding as already released.
   */
  private FDCameraActivity target;

  /**
   * This field and the four below are kept only so that unbind can detach the click listeners set
   * in the constructor.
   */
  private View flashView;

  private View switchCameraView;

  private View backView;

  private View sendView;

  private View cancelView;

  @UiThread
  public FDCameraActivity_ViewBinding(FDCameraActivity target, View source) {
    this.target = target;

    // Optional lookups give null when the layout lacks the id; only the five buttons are required,
    // and their lookup throws if one is missing.
    target.mFrameView = Utils.findOptionalViewAsType(source, R.id.camera_frame, "field 'mFrameView'", FrameLayout.class);
    View view;
    // Each button is looked up once, cast to its field type, remembered for unbind and given a
    // debouncing listener, so rapid repeat taps do not fire the handler several times.
    view = Utils.findRequiredView(source, R.id.img_btn_flash, "method 'onClickFlash'");
    target.mFlashBtn = Utils.castView(view, R.id.img_btn_flash, "field 'mFlashBtn'", AppCompatImageView.class);
    flashView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFlash();
      }
    });
    view = Utils.findRequiredView(source, R.id.img_btn_switch_camera, "method 'onClickSwitchCamera'");
    target.mSwitchBtn = Utils.castView(view, R.id.img_btn_switch_camera, "field 'mSwitchBtn'", AppCompatImageView.class);
    switchCameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSwitchCamera();
      }
    });
    view = Utils.findRequiredView(source, R.id.img_btn_back, "method 'onClickCancel'");
    target.mBackBtn = Utils.castView(view, R.id.img_btn_back, "field 'mBackBtn'", AppCompatImageView.class);
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancel();
      }
    });
    // Send and cancel are FloatingActionButtons, unlike the image buttons above.
    view = Utils.findRequiredView(source, R.id.camera_send_btn, "method 'onClickSend'");
    target.mSendBtn = Utils.castView(view, R.id.camera_send_btn, "field 'mSendBtn'", FloatingActionButton.class);
    sendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSend();
      }
    });
    // This cancel button calls onClickReset; onClickCancel belongs to the back button above.
    view = Utils.findRequiredView(source, R.id.camera_cancel_btn, "method 'onClickReset'");
    target.mCancelBtn = Utils.castView(view, R.id.camera_cancel_btn, "field 'mCancelBtn'", FloatingActionButton.class);
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickReset();
      }
    });
    target.mFocusView = Utils.findOptionalViewAsType(source, R.id.camera_focus_view, "field 'mFocusView'", CameraFocusView.class);
    target.mVideoView = Utils.findOptionalViewAsType(source, R.id.video_play_view, "field 'mVideoView'", VideoTextureView.class);
    target.mRecordBtn = Utils.findOptionalViewAsType(source, R.id.record_btn, "field 'mRecordBtn'", CameraRecordButton.class);
    target.mCheckView = Utils.findOptionalViewAsType(source, R.id.camera_high_quality, "field 'mCheckView'", CheckedTextView.class);
    // These plain findViewById lookups do no type check and raise no error; a missing id just
    // leaves the field null.
    target.mTxtTips = source.findViewById(R.id.tip_text);
    target.mBottomView = source.findViewById(R.id.bottom_view);
    target.mRootView = source.findViewById(R.id.root_view);
    target.mContentView = source.findViewById(R.id.content_view);
  }

  @Override
  public void unbind() {
    FDCameraActivity target = this.target;
    // A second call to unbind throws instead of failing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFrameView = null;
    target.mFlashBtn = null;
    target.mSwitchBtn = null;
    target.mBackBtn = null;
    target.mSendBtn = null;
    target.mCancelBtn = null;
    target.mFocusView = null;
    target.mVideoView = null;
    target.mRecordBtn = null;
    target.mCheckView = null;
    target.mTxtTips = null;
    target.mBottomView = null;
    target.mRootView = null;
    target.mContentView = null;

    // Removing the listeners drops the anonymous classes that capture the activity, so the views
    // no longer keep it reachable.
    flashView.setOnClickListener(null);
    flashView = null;
    switchCameraView.setOnClickListener(null);
    switchCameraView = null;
    backView.setOnClickListener(null);
    backView = null;
    sendView.setOnClickListener(null);
    sendView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
