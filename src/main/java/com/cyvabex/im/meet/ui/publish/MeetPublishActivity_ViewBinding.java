/*
 * Wires MeetPublishActivity's fields to views in the inflated layout and hooks five clickable
 * views to the activity's back, change-content, record, reset and send handlers. The constructor
 * resolves each id against source and assigns the result to a target field. Clickable views are
 * also held in this object's own View fields, so unbind can detach their listeners after the
 * target's fields are cleared. unbind may run only once; after the target reference is gone it
 * throws.
 */
package com.cyvabex.im.meet.ui.publish;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.meet.view.VoiceRecordProgress;
import com.cyvabex.im.meet.view.stackcardsview.StackCardsView;

public final class MeetPublishActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind, which uses null as its already-cleared marker.
     */
    private MeetPublishActivity target;

    private View btnCloseView;

    private View txtMoreView;

    private View audioRecordView;

    private View btnMeetResetView;

    private View btnMeetPublishView;

    @UiThread
    public MeetPublishActivity_ViewBinding(final MeetPublishActivity target, View source) {
        this.target = target;

        View view;
        // Optional lookup: mTxtTitleTip stays null if the layout lacks txt_publish_title, and
        // binding throws IllegalStateException if the view found is not a TextView.
        target.mTxtTitleTip = Utils.findOptionalViewAsType(source, R.id.txt_publish_title, "field 'mTxtTitleTip'", TextView.class);
        target.mCardView = Utils.findOptionalViewAsType(source, R.id.cards_publish, "field 'mCardView'", StackCardsView.class);
        // Required lookup: a missing btn_close fails binding immediately with an
        // IllegalStateException that mentions onClickBack.
        view = Utils.findRequiredView(source, R.id.btn_close, "method 'onClickBack'");
        target.mBtnClose = view;
        btnCloseView = view;
        // Taps pass through Butter Knife's debouncing, so rapid repeat taps trigger onClickBack
        // only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickBack();
            }
        });
        target.mTxtBottomTips = Utils.findOptionalViewAsType(source, R.id.txt_bottom_tips, "field 'mTxtBottomTips'", TextView.class);
        view = Utils.findRequiredView(source, R.id.txt_more, "method 'onClickChangeContent'");
        target.mTxtMore = view;
        txtMoreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickChangeContent();
            }
        });
        view = Utils.findRequiredView(source, R.id.audio_record, "method 'onClickRecordView'");
        // Unlike the other clickable views, this one is also cast to VoiceRecordProgress; the
        // untyped view is still kept in audioRecordView so its listener can be removed later.
        target.mVoiceRecordProgress = Utils.castView(view, R.id.audio_record, "field 'mVoiceRecordProgress'", VoiceRecordProgress.class);
        audioRecordView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickRecordView();
            }
        });
        target.mAudioRecordIcon = Utils.findOptionalViewAsType(source, R.id.img_record_state, "field 'mAudioRecordIcon'", AppCompatImageView.class);
        view = Utils.findRequiredView(source, R.id.btn_meet_reset, "method 'onClickReset'");
        target.mBtnReSetView = view;
        btnMeetResetView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickReset();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_meet_publish, "method 'onClickSend'");
        target.mBtnSendView = view;
        btnMeetPublishView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickSend();
            }
        });
        target.mTxtRecordTime = Utils.findOptionalViewAsType(source, R.id.txt_record_time, "field 'mTxtRecordTime'", TextView.class);
        target.mImgRecordPoint = Utils.findOptionalViewAsType(source, R.id.img_record_point, "field 'mImgRecordPoint'", ImageView.class);
        // Plain findViewById with no type check, so mProgressReminds is null when the layout has
        // no view_progress.
        target.mProgressReminds = source.findViewById(R.id.view_progress);
    }

    @Override
    public void unbind() {
        MeetPublishActivity target = this.target;
        // A second unbind throws here, before any field is touched.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTxtTitleTip = null;
        target.mCardView = null;
        target.mBtnClose = null;
        target.mTxtBottomTips = null;
        target.mTxtMore = null;
        target.mVoiceRecordProgress = null;
        target.mAudioRecordIcon = null;
        target.mBtnReSetView = null;
        target.mBtnSendView = null;
        target.mTxtRecordTime = null;
        target.mImgRecordPoint = null;
        target.mProgressReminds = null;

        // These five stored views cannot be null: each was found with a required lookup, which
        // throws instead of returning null, so the calls need no null checks.
        btnCloseView.setOnClickListener(null);
        btnCloseView = null;
        txtMoreView.setOnClickListener(null);
        txtMoreView = null;
        audioRecordView.setOnClickListener(null);
        audioRecordView = null;
        btnMeetResetView.setOnClickListener(null);
        btnMeetResetView = null;
        btnMeetPublishView.setOnClickListener(null);
        btnMeetPublishView = null;
    }
}
