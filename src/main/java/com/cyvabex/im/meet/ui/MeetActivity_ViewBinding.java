/*
 * Connects MeetActivity's view fields and click handlers to the inflated layout, and later
 * releases them. The constructor looks up each view in source by resource id and stores it on the
 * target. For the four clickable views it also keeps its own reference and installs a debounced
 * listener that calls the matching target method. unbind may run only once after construction: it
 * clears the target fields, then uses the kept references to remove the listeners.
 */
package com.cyvabex.im.meet.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.meet.view.RadarView;
import com.cyvabex.im.meet.view.TextCarouselView;

public final class MeetActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null value marks the bindings as already cleared, so a second
     * unbind throws.
     */
    private MeetActivity target;

    /**
     * Kept apart from target.mBtnExit so unbind can still remove this view's listener after the
     * target's fields are nulled; the other three View fields follow the same pattern.
     */
    private View btnExitView;

    private View skyParticleView;

    private View msgImgView;

    private View moreDotImgView;

    @UiThread
    public MeetActivity_ViewBinding(final MeetActivity target, View source) {
        this.target = target;

        View view;
        // Plain findViewById, so mLayoutTitle is null when the layout has no title bar; the same
        // holds for mViewAvatarBg and mImgRadar.
        target.mLayoutTitle = source.findViewById(R.id.title_bar_layout);
        // Required lookup: Butter Knife throws IllegalStateException naming onClickExit when the
        // id is absent, so a layout without btn_exit fails here rather than at click time.
        view = Utils.findRequiredView(source, R.id.btn_exit, "method 'onClickExit'");
        target.mBtnExit = view;
        btnExitView = view;
        // Clicks go through Butter Knife's debouncing, so a second tap in quick succession is
        // ignored and onClickExit runs once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickExit();
            }
        });
        view = Utils.findRequiredView(source, R.id.sky_particle, "method 'onClickNext'");
        target.mSkyParticleView = view;
        skyParticleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickNext();
            }
        });
        // Optional lookups leave the field null when the id is missing, and throw
        // IllegalStateException when the view is not of the requested class.
        target.mTxtTips = Utils.findOptionalViewAsType(source, R.id.txt_meet_tip, "field 'mTxtTips'", TextCarouselView.class);
        target.mRadarView = Utils.findOptionalViewAsType(source, R.id.radar_view, "field 'mRadarView'", RadarView.class);
        target.mViewAvatarBg = source.findViewById(R.id.view_avatar_bg);
        target.mImgAvatar = Utils.findOptionalViewAsType(source, R.id.img_avatar, "field 'mImgAvatar'", MLDraweeView.class);
        target.mImgWave = Utils.findOptionalViewAsType(source, R.id.img_meet_wave, "field 'mImgWave'", ImageView.class);
        target.mTxtWave = Utils.findOptionalViewAsType(source, R.id.txt_meet_wave_tip, "field 'mTxtWave'", TextView.class);
        target.mImgRadar = source.findViewById(R.id.img_radar);
        target.mTxtMsgUnread = Utils.findOptionalViewAsType(source, R.id.msg_unread, "field 'mTxtMsgUnread'", TextView.class);
        target.mTxtLikeUnread = Utils.findOptionalViewAsType(source, R.id.user_unread, "field 'mTxtLikeUnread'", TextView.class);
        view = Utils.findRequiredView(source, R.id.msg_img, "method 'onClickNotify'");
        target.mImgNotify = view;
        msgImgView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickNotify();
            }
        });
        view = Utils.findRequiredView(source, R.id.more_dot_img, "method 'onClickUserHome'");
        target.mImgUserHome = view;
        moreDotImgView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickUserHome();
            }
        });
    }

    @Override
    public void unbind() {
        MeetActivity target = this.target;
        // Drops the target reference before clearing anything, so this object no longer holds the
        // activity after unbind.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLayoutTitle = null;
        target.mBtnExit = null;
        target.mSkyParticleView = null;
        target.mTxtTips = null;
        target.mRadarView = null;
        target.mViewAvatarBg = null;
        target.mImgAvatar = null;
        target.mImgWave = null;
        target.mTxtWave = null;
        target.mImgRadar = null;
        target.mTxtMsgUnread = null;
        target.mTxtLikeUnread = null;
        target.mImgNotify = null;
        target.mImgUserHome = null;

        // Listeners are removed through the stored views, because the target's fields have just
        // been cleared.
        btnExitView.setOnClickListener(null);
        btnExitView = null;
        skyParticleView.setOnClickListener(null);
        skyParticleView = null;
        msgImgView.setOnClickListener(null);
        msgImgView = null;
        moreDotImgView.setOnClickListener(null);
        moreDotImgView = null;
    }
}
