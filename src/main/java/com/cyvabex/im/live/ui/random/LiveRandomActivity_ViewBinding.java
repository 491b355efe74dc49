/*
 * Binds an animation view and a title text into a LiveRandomActivity, and wires its back image
 * button to onClickBack. Both fields use optional lookups and may be null. The back button is
 * required, and unbind clears the fields and removes its listener.
 */
package com.cyvabex.im.live.ui.random;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;
import com.cyvabex.im.R;

public final class LiveRandomActivity_ViewBinding implements Unbinder {
  private LiveRandomActivity target;

  private View viewBack;

  @UiThread
  public LiveRandomActivity_ViewBinding(final LiveRandomActivity target, View source) {
    this.target = target;

    View view;
    // Resolved as LottieAnimationView, so a view with this id of any other class fails the type
    // check.
    target.mLottieView = Utils.findOptionalViewAsType(source, R.id.lottie_view, "field 'mLottieView'", LottieAnimationView.class);
    target.mTxtTitle = Utils.findOptionalViewAsType(source, R.id.txt_title, "field 'mTxtTitle'", TextView.class);
    // This screen uses its own img_btn_back id rather than the shared title bar back button id.
    view = Utils.findRequiredView(source, R.id.img_btn_back, "method 'onClickBack'");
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
    LiveRandomActivity target = this.target;
    // A second unbind call throws because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLottieView = null;
    target.mTxtTitle = null;

    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
