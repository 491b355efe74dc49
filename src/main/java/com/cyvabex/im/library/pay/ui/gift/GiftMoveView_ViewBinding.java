/*
 * Connects GiftMoveView's annotated fields to the views with matching ids inside a source view,
 * and clears them again when unbound.
 */
package com.cyvabex.im.library.pay.ui.gift;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cyvabex.im.R;
import com.cyvabex.im.library.fresco.MLDraweeView;

public class GiftMoveView_ViewBinding implements Unbinder {
  private GiftMoveView target;

  @UiThread
  public GiftMoveView_ViewBinding(GiftMoveView target, View source) {
    this.target = target;

    // Each lookup fails with an error naming the field if the id is missing or has the wrong view
    // type.
    target.mAvatarIv = Utils.findRequiredViewAsType(source, R.id.sender_iv, "field 'mAvatarIv'", MLDraweeView.class);
    target.mGiftAnimationNameTv = Utils.findRequiredViewAsType(source, R.id.name_tv, "field 'mGiftAnimationNameTv'", TextView.class);
    target.mGiftAnimationInfoTv = Utils.findRequiredViewAsType(source, R.id.info_tv, "field 'mGiftAnimationInfoTv'", TextView.class);
    target.mUserLayout = Utils.findRequiredView(source, R.id.container, "field 'mUserLayout'");
    target.giftForegroundAnimationPlayerView = Utils.findRequiredViewAsType(source, R.id.gift_foreground_animation_player_view, "field 'giftForegroundAnimationPlayerView'", SimpleDraweeView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GiftMoveView target = this.target;
    // The target is cleared before the fields, so a second unbind call throws instead of running
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAvatarIv = null;
    target.mGiftAnimationNameTv = null;
    target.mGiftAnimationInfoTv = null;
    target.mUserLayout = null;
    target.giftForegroundAnimationPlayerView = null;
  }
}
