package com.cyvabex.im.meet.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.views.ComposeLinearLayout;
import com.cyvabex.im.chat.views.FootProgress;
import com.cyvabex.im.chat.views.InputPanelViewV6;

import pl.droidsonroids.gif.GifImageView;

/**
 * View binding for MeetChatFragment. The constructor fills the fragment's view fields and click
 * handlers, and unbind() reverses it.
 */
public class MeetChatFragment_ViewBinding implements Unbinder {
  private MeetChatFragment target;

  private View audioCallView;

  private View videoCallView;

  private View voipLayoutView;

  @UiThread
  public MeetChatFragment_ViewBinding(final MeetChatFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from the layout, so every id here must exist in
    // the inflated view. The quoted text names the field in that error.
    target.mSelectLayout = Utils.findRequiredView(source, R.id.select_bg, "field 'mSelectLayout'");
    target.mSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.swiperefresh, "field 'mSwipeRefresh'", SwipeRefreshLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mInputPanelView = Utils.findRequiredViewAsType(source, R.id.input_pannel, "field 'mInputPanelView'", InputPanelViewV6.class);
    target.mEmptyView = Utils.findRequiredView(source, R.id.compose_message_empty_view, "field 'mEmptyView'");
    target.mDateTxt = Utils.findRequiredViewAsType(source, R.id.txt_chat_msg_day, "field 'mDateTxt'", TextView.class);
    target.mComposeLinearLayout = Utils.findRequiredViewAsType(source, R.id.middle_layout, "field 'mComposeLinearLayout'", ComposeLinearLayout.class);
    target.mJumpAnimation = Utils.findRequiredView(source, R.id.anime_view, "field 'mJumpAnimation'");
    target.mJumpImage = Utils.findRequiredView(source, R.id.jump_to_last_iv, "field 'mJumpImage'");
    target.mJumpText = Utils.findRequiredViewAsType(source, R.id.jump_to_last_tv, "field 'mJumpText'", TextView.class);
    target.mSelectGroup = Utils.findRequiredView(source, R.id.select_group, "field 'mSelectGroup'");
    target.mSelectCount = Utils.findRequiredViewAsType(source, R.id.select_count, "field 'mSelectCount'", TextView.class);
    target.mCloseImg = Utils.findRequiredView(source, R.id.close_img, "field 'mCloseImg'");
    target.mActionImg = Utils.findRequiredViewAsType(source, R.id.action_img, "field 'mActionImg'", ImageView.class);
    target.mForwardImg = Utils.findRequiredView(source, R.id.forward_img, "field 'mForwardImg'");
    target.mDeleteImg = Utils.findRequiredView(source, R.id.delete_img, "field 'mDeleteImg'");
    target.mReplyImg = Utils.findRequiredView(source, R.id.reply_img, "field 'mReplyImg'");
    target.mZuChangeImg = Utils.findRequiredView(source, R.id.zawunicode_img, "field 'mZuChangeImg'");
    target.mMoreDotImg = Utils.findRequiredView(source, R.id.more_dot_img, "field 'mMoreDotImg'");
    target.mAudioRecordLayout = Utils.findRequiredView(source, R.id.audio_record_layout, "field 'mAudioRecordLayout'");
    target.mMainTabActRoot = Utils.findRequiredView(source, R.id.main_tab_activity_root, "field 'mMainTabActRoot'");
    target.mRainBow = Utils.findRequiredViewAsType(source, R.id.rainbow_gif, "field 'mRainBow'", GifImageView.class);
    target.mSendMoreTimes = Utils.findRequiredViewAsType(source, R.id.send_more_times, "field 'mSendMoreTimes'", TextView.class);
    target.mFootProgress = Utils.findRequiredViewAsType(source, R.id.foot_progress, "field 'mFootProgress'", FootProgress.class);
    // Each clickable view is kept in a field so unbind() can detach its listener.
    view = Utils.findRequiredView(source, R.id.audio_call, "method 'onClickVoipAudioCall'");
    audioCallView = view;
    // DebouncingOnClickListener drops further clicks until its reset runs on the next frame, so a
    // double tap starts only one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickVoipAudioCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.video_call, "method 'onClickVoipVideoCall'");
    videoCallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickVoipVideoCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_voip, "method 'onClickVoip'");
    voipLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickVoip();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MeetChatFragment target = this.target;
    // unbind() may run only once per binding; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields stops the fragment from holding views after its view is destroyed.
    target.mSelectLayout = null;
    target.mSwipeRefresh = null;
    target.mRecyclerView = null;
    target.mInputPanelView = null;
    target.mEmptyView = null;
    target.mDateTxt = null;
    target.mComposeLinearLayout = null;
    target.mJumpAnimation = null;
    target.mJumpImage = null;
    target.mJumpText = null;
    target.mSelectGroup = null;
    target.mSelectCount = null;
    target.mCloseImg = null;
    target.mActionImg = null;
    target.mForwardImg = null;
    target.mDeleteImg = null;
    target.mReplyImg = null;
    target.mZuChangeImg = null;
    target.mMoreDotImg = null;
    target.mAudioRecordLayout = null;
    target.mMainTabActRoot = null;
    target.mRainBow = null;
    target.mSendMoreTimes = null;
    target.mFootProgress = null;

    // Listeners are removed before the references are dropped, so the views no longer call into
    // the fragment.
    audioCallView.setOnClickListener(null);
    audioCallView = null;
    videoCallView.setOnClickListener(null);
    videoCallView = null;
    voipLayoutView.setOnClickListener(null);
    voipLayoutView = null;
  }
}
