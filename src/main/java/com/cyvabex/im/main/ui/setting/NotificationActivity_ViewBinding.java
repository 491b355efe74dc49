/*
 * A Butter Knife binder that fills NotificationActivity's five @BindView fields from the given
 * root view. unbind clears them and can be called only once.
 */
package com.cyvabex.im.main.ui.setting;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FPreference;

public class NotificationActivity_ViewBinding implements Unbinder {
  private NotificationActivity target;

  @UiThread
  public NotificationActivity_ViewBinding(NotificationActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is missing or the view has a different type. The
    // quoted field name is used in that error message.
    target.mTxtTitleMessage = Utils.findRequiredViewAsType(source, R.id.txt_title_message, "field 'mTxtTitleMessage'", TextView.class);
    target.mTxtTitleCalls = Utils.findRequiredViewAsType(source, R.id.txt_title_calls, "field 'mTxtTitleCalls'", TextView.class);
    target.mLineBigView = Utils.findRequiredView(source, R.id.line_calls, "field 'mLineBigView'");
    target.mPreCallsVibrate = Utils.findRequiredViewAsType(source, R.id.notification_setting_call_vibrate, "field 'mPreCallsVibrate'", FPreference.class);
    target.mPreCallsRingtone = Utils.findRequiredViewAsType(source, R.id.notification_setting_call_ringtone, "field 'mPreCallsRingtone'", FPreference.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NotificationActivity target = this.target;
    // A second unbind throws, because the target reference was cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTxtTitleMessage = null;
    target.mTxtTitleCalls = null;
    target.mLineBigView = null;
    target.mPreCallsVibrate = null;
    target.mPreCallsRingtone = null;
  }
}
