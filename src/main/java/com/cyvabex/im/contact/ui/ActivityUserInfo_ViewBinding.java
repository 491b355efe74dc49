/*
 * Butter Knife view binding for ActivityUserInfo: the constructor finds the call layout and its
 * two child views in the given source view and stores them in the activity's fields. Clicks on the
 * call layout are routed to onClickVoip. unbind nulls those fields and detaches the listener, and
 * a second unbind throws.
 */
package com.cyvabex.im.contact.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvabex.im.R;

public class ActivityUserInfo_ViewBinding implements Unbinder {

    private ActivityUserInfo target;

    private View voipLayoutView;

    @UiThread
    public ActivityUserInfo_ViewBinding(final ActivityUserInfo target, View source) {
        this.target = target;

        View voipLayoutView = Utils.findRequiredView(source, R.id.layout_voip, "field 'mVoipLayout' and method 'onClickVoip'");
        target.mVoipLayout = voipLayoutView;
        // The bound view is also kept here so unbind can remove its click listener.
        this.voipLayoutView = voipLayoutView;
        voipLayoutView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View source) {
                target.onClickVoip();
            }
        });

        target.mVoipingTitleView = Utils.findRequiredViewAsType(source, R.id.txt_call_name, "field 'mVoipingTitleView'", TextView.class);
        target.mVoipingIconView = Utils.findRequiredViewAsType(source, R.id.txt_call_icon, "field 'mVoipingIconView'", ImageView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        ActivityUserInfo target = this.target;
        // A null target means unbind already ran, so a repeated call fails instead of passing
        // silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mVoipLayout = null;
        target.mVoipingTitleView = null;
        target.mVoipingIconView = null;

        voipLayoutView.setOnClickListener(null);
        voipLayoutView = null;
    }
}
