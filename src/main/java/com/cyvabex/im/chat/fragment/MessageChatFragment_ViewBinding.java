/*
 * Binds the chat fragment's views and click handlers. The constructor looks up every view by id in
 * the source view and assigns most of them to the fragment's fields. It attaches debouncing click
 * listeners to three views: the voip layout, the audio call view and the video call view. Each
 * listener forwards a click to one fragment method. unbind does the reverse: it nulls the fields
 * on the fragment, removes the three listeners and drops the binder's own references to those
 * views. A second unbind throws, so unbind must be called only once.
 */
package com.cyvabex.im.chat.fragment;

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
import com.cyvabex.im.library.pay.ui.gift.RewardLayout;
import com.cyvabex.im.live.LiveCardView;

import pl.droidsonroids.gif.GifImageView;

public class MessageChatFragment_ViewBinding implements Unbinder {
  private MessageChatFragment target;

  /**
   * This reference lets unbind detach the click listener. The fragment's own mVoipLayout field is
   * nulled separately.
   */
  private View voipView;
  /**
   * The audio and video call views are never stored on the fragment, so these two fields are the
   * binder's only handle on them.
   */
  private View audioCallView;
  private View videoCallView;

  @UiThread
  public MessageChatFragment_ViewBinding(final MessageChatFragment target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException, naming the quoted field, if the id is absent or
    // the view has the wrong type. A layout that lacks any of these ids therefore fails at bind
    // time, not later with a null field.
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
    // The description names both the field and the click method, so an error message points at
    // both uses of this view.
    target.mVoipLayout = Utils.findRequiredView(source, R.id.layout_voip, "field 'mVoipLayout' and method 'onClickVoip'");
    voipView = target.mVoipLayout;
    // DebouncingOnClickListener drops further clicks until its posted re-enable has run on the
    // main thread, so a rapid double tap calls onClickVoip once.
    voipView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The anonymous listener captures target. That is why the parameter is final, and why
        // unbind has to remove this listener.
        target.onClickVoip();
      }
    });
    target.mVoipingTitleView = Utils.findRequiredViewAsType(source, R.id.txt_call_name, "field 'mVoipingTitleView'", TextView.class);
    target.mVoipingIconView = Utils.findRequiredViewAsType(source, R.id.txt_call_icon, "field 'mVoipingIconView'", ImageView.class);
    target.mRainBow = Utils.findRequiredViewAsType(source, R.id.rainbow_gif, "field 'mRainBow'", GifImageView.class);
    target.mTopUserTip = Utils.findRequiredView(source, R.id.top_user_tip, "field 'mTopUserTip'");
    target.mBlockLayout = Utils.findRequiredView(source, R.id.block_layout, "field 'mBlockLayout'");
    target.mAnnounceLayout = Utils.findRequiredView(source, R.id.announce_layout, "field 'mAnnounceLayout'");
    target.mRewardLayout = Utils.findRequiredViewAsType(source, R.id.reward_layout, "field 'mRewardLayout'", RewardLayout.class);
    target.mLiveLayout = Utils.findRequiredView(source, R.id.live_layout, "field 'mLiveLayout'");
    target.mFootProgress = Utils.findRequiredViewAsType(source, R.id.foot_progress, "field 'mFootProgress'", FootProgress.class);
    target.mLiveCard = Utils.findRequiredViewAsType(source, R.id.live_cardview, "field 'mLiveCard'", LiveCardView.class);
    // This view is bound only for its click; the fragment has no field for it.
    View view = Utils.findRequiredView(source, R.id.audio_call, "method 'onClickVoipAudioCall'");
    audioCallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickVoipAudioCall();
      }
    });
    // The local view variable is reused for the second click-only binding.
    view = Utils.findRequiredView(source, R.id.video_call, "method 'onClickVoipVideoCall'");
    videoCallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickVoipVideoCall();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MessageChatFragment target = this.target;
    // this.target is nulled right after this check, so only the first unbind passes it.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these fields drops the fragment's references to the views, so the views can be
    // collected while the fragment object is still alive.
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
    target.mVoipLayout = null;
    target.mVoipingTitleView = null;
    target.mVoipingIconView = null;
    target.mRainBow = null;
    target.mTopUserTip = null;
    target.mBlockLayout = null;
    target.mAnnounceLayout = null;
    target.mRewardLayout = null;
    target.mLiveLayout = null;
    target.mFootProgress = null;
    target.mLiveCard = null;

    // Removing each listener also drops its captured reference to the fragment. Because the view
    // fields are then nulled, a second pass here would fail, and the guard above prevents one.
    voipView.setOnClickListener(null);
    voipView = null;
    audioCallView.setOnClickListener(null);
    audioCallView = null;
    videoCallView.setOnClickListener(null);
    videoCallView = null;
  }
}
