/*
 * Binds VoipActivity's view fields and click handlers from a root view and clears them again in
 * unbind. The constructor looks up each id under source. Views fetched with findRequiredView must
 * exist and each gets a debounced click listener forwarding to an activity method. Optional
 * lookups and plain findViewById calls may leave a field null. The ten listener-bearing views are
 * also held in this object's own fields, so unbind can detach their listeners after nulling every
 * activity field. unbind works once; a second call throws IllegalStateException.
 */
package com.cyvabex.im.voip.ui;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.voip.widget.ScaleImageView;
import com.cyvabex.im.voip.widget.ScaleTextView;
import com.cyvabex.im.voip.widget.SlideAnswerView;
import com.cyvabex.im.voip.widget.TrumpetVoiceView;

public final class VoipActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which then treats null as the sign that bindings are already cleared.
   */
  private VoipActivity target;

  /**
   * Kept here so unbind can remove the listener after the activity's matching field is nulled. The
   * change-camera view has no activity field, so its field here is the only reference kept to it.
   */
  private View zoomView;

  private View addPersonView;

  private View answerByAudioView;

  private View muteVideoView;

  private View muteAudioView;

  private View loudVoiceView;

  private View audioMuteView;

  private View audioTurnVideoOnView;

  private View hangupView;

  private View changeCameraView;

  /**
   * Must be called on the UI thread with source as the root holding the call screen's views;
   * target's fields are written directly.
   */
  @UiThread
  public VoipActivity_ViewBinding(VoipActivity target, View source) {
    this.target = target;

    View view;
    // Plain findViewById neither reports a missing id nor checks the type, so mRootView may be
    // null.
    target.mRootView = source.findViewById(R.id.root_view);
    // The description string only names the binding in the exception that findRequiredView throws
    // when the id is missing.
    view = Utils.findRequiredView(source, R.id.img_zoom, "method 'onClickZoom'");
    // castView throws, naming mImgZoom, if the found view is not an AppCompatImageView.
    target.mImgZoom = Utils.castView(view, R.id.img_zoom, "field 'mImgZoom'", AppCompatImageView.class);
    zoomView = view;
    // DebouncingOnClickListener ignores clicks that arrive before it re-enables itself, so a rapid
    // double tap calls onClickZoom once. The listener captures target, which unbind releases by
    // clearing listeners.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickZoom();
      }
    });
    view = Utils.findRequiredView(source, R.id.img_add_person, "method 'onClickAddPerson'");
    target.mImgAddPerson = Utils.castView(view, R.id.img_add_person, "field 'mImgAddPerson'", AppCompatImageView.class);
    addPersonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAddPerson();
      }
    });
    // Optional lookups return null when the id is absent from the layout, so the activity must
    // allow for null in each of these fields.
    target.mVideoStreamCallerView = Utils.findOptionalViewAsType(source, R.id.video_stream_caller, "field 'mVideoStreamCallerView'", TextureView.class);
    target.mLargeAvatar = Utils.findOptionalViewAsType(source, R.id.img_large_avatar, "field 'mLargeAvatar'", MLDraweeView.class);
    target.mLargeCameraOff = Utils.findOptionalViewAsType(source, R.id.img_large_cameraoff, "field 'mLargeCameraOff'", ImageView.class);
    target.mLayoutVideoRemoteView = Utils.findOptionalViewAsType(source, R.id.layout_render_remote, "field 'mLayoutVideoRemoteView'", LinearLayout.class);
    target.mLayoutAudioRemoteView = Utils.findOptionalViewAsType(source, R.id.layout_audio_remote, "field 'mLayoutAudioRemoteView'", LinearLayout.class);
    target.mTxtSwipeUp = Utils.findOptionalViewAsType(source, R.id.txt_swipe_up, "field 'mTxtSwipeUp'", ScaleTextView.class);
    target.mTxtSwipeDown = Utils.findOptionalViewAsType(source, R.id.txt_swipe_down, "field 'mTxtSwipeDown'", TextView.class);
    view = Utils.findRequiredView(source, R.id.txt_answer_by_audio, "method 'onClickAnswerByAudio'");
    target.mAnswerByAudio = Utils.castView(view, R.id.txt_answer_by_audio, "field 'mAnswerByAudio'", ScaleTextView.class);
    answerByAudioView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAnswerByAudio();
      }
    });
    target.mAnswerByAudioBg = Utils.findOptionalViewAsType(source, R.id.img_answer_by_audio, "field 'mAnswerByAudioBg'", ScaleImageView.class);
    target.mSlideVideoShadow = source.findViewById(R.id.slide_shadow);
    target.mSlideAnswerView = Utils.findOptionalViewAsType(source, R.id.slide_answer_video, "field 'mSlideAnswerView'", SlideAnswerView.class);
    target.mLayoutRing = source.findViewById(R.id.layout_ring_action);
    target.mShadowFull = source.findViewById(R.id.shadow_full);
    target.mShadowTop = source.findViewById(R.id.shadow_top);
    target.mShadowBottom = source.findViewById(R.id.shadow_bottom);
    view = Utils.findRequiredView(source, R.id.img_video_mute_video, "method 'onClickMuteCamera'");
    // Stored as the found view without castView, so no type check applies to this field.
    target.mImgVideoMuteVideo = view;
    muteVideoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMuteCamera();
      }
    });
    // This button and the one at img_audio_mute_microphone both call onClickMuteMicrophone, so
    // that handler must act correctly whichever one was tapped.
    view = Utils.findRequiredView(source, R.id.img_video_mute_audio, "method 'onClickMuteMicrophone'");
    target.mImgVideoMuteAudio = Utils.castView(view, R.id.img_video_mute_audio, "field 'mImgVideoMuteAudio'", AppCompatImageView.class);
    muteAudioView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMuteMicrophone();
      }
    });
    view = Utils.findRequiredView(source, R.id.img_audio_voice_loud, "method 'onClickAudioSpeakOut'");
    target.mImgAudioLoudVoice = Utils.castView(view, R.id.img_audio_voice_loud, "field 'mImgAudioLoudVoice'", AppCompatImageView.class);
    loudVoiceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAudioSpeakOut();
      }
    });
    view = Utils.findRequiredView(source, R.id.img_audio_mute_microphone, "method 'onClickMuteMicrophone'");
    target.mImgAudioMuteAudio = Utils.castView(view, R.id.img_audio_mute_microphone, "field 'mImgAudioMuteAudio'", AppCompatImageView.class);
    audioMuteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMuteMicrophone();
      }
    });
    view = Utils.findRequiredView(source, R.id.img_audio_turn_video_on, "method 'onClickOpenCamera'");
    target.mImgAudioOpenCamera = Utils.castView(view, R.id.img_audio_turn_video_on, "field 'mImgAudioOpenCamera'", ImageView.class);
    audioTurnVideoOnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickOpenCamera();
      }
    });
    target.mLayoutVideoControl = source.findViewById(R.id.layout_video_control);
    target.mLayoutAudioControl = source.findViewById(R.id.layout_audio_control);
    target.mLayoutAudioDependView = source.findViewById(R.id.audio_dependon_view);
    // Like the mute-video button, hangup is stored without a type check; a missing id still throws
    // because the lookup is required.
    view = Utils.findRequiredView(source, R.id.img_voip_hangup, "method 'onClickHangup'");
    target.mImgHangupView = view;
    hangupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickHangup();
      }
    });
    target.mTxtDuration = Utils.findOptionalViewAsType(source, R.id.txt_voip_duration, "field 'mTxtDuration'", TextView.class);
    target.mTxtLargeStateView = Utils.findOptionalViewAsType(source, R.id.txt_voip_state, "field 'mTxtLargeStateView'", TextView.class);
    target.mTxtNameView = Utils.findOptionalViewAsType(source, R.id.txt_name_target, "field 'mTxtNameView'", TextView.class);
    target.mImgAvatar = Utils.findOptionalViewAsType(source, R.id.img_avatar_target, "field 'mImgAvatar'", MLDraweeView.class);
    target.mImgVoiceView = Utils.findOptionalViewAsType(source, R.id.trupmet_voice_view, "field 'mImgVoiceView'", TrumpetVoiceView.class);
    // Bound only for clicks; no activity field receives this view, so changeCameraView is the only
    // reference kept to it.
    view = Utils.findRequiredView(source, R.id.img_video_chang_camera, "method 'onClickChangeCamera'");
    changeCameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickChangeCamera();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is copied to a local and the field nulled first, so a repeated unbind hits the
    // null check and throws.
    VoipActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every activity field drops the activity's references to views of the bound layout,
    // including the optional ones that may already be null.
    target.mRootView = null;
    target.mImgZoom = null;
    target.mImgAddPerson = null;
    target.mVideoStreamCallerView = null;
    target.mLargeAvatar = null;
    target.mLargeCameraOff = null;
    target.mLayoutVideoRemoteView = null;
    target.mLayoutAudioRemoteView = null;
    target.mTxtSwipeUp = null;
    target.mTxtSwipeDown = null;
    target.mAnswerByAudio = null;
    target.mAnswerByAudioBg = null;
    target.mSlideVideoShadow = null;
    target.mSlideAnswerView = null;
    target.mLayoutRing = null;
    target.mShadowFull = null;
    target.mShadowTop = null;
    target.mShadowBottom = null;
    target.mImgVideoMuteVideo = null;
    target.mImgVideoMuteAudio = null;
    target.mImgAudioLoudVoice = null;
    target.mImgAudioMuteAudio = null;
    target.mImgAudioOpenCamera = null;
    target.mLayoutVideoControl = null;
    target.mLayoutAudioControl = null;
    target.mLayoutAudioDependView = null;
    target.mImgHangupView = null;
    target.mTxtDuration = null;
    target.mTxtLargeStateView = null;
    target.mTxtNameView = null;
    target.mImgAvatar = null;
    target.mImgVoiceView = null;

    // Each listener holds the activity through its captured target, so removing listeners stops
    // these views from keeping the activity reachable. These views were found as required, so the
    // fields are non-null on the first unbind.
    zoomView.setOnClickListener(null);
    zoomView = null;
    addPersonView.setOnClickListener(null);
    addPersonView = null;
    answerByAudioView.setOnClickListener(null);
    answerByAudioView = null;
    muteVideoView.setOnClickListener(null);
    muteVideoView = null;
    muteAudioView.setOnClickListener(null);
    muteAudioView = null;
    loudVoiceView.setOnClickListener(null);
    loudVoiceView = null;
    audioMuteView.setOnClickListener(null);
    audioMuteView = null;
    audioTurnVideoOnView.setOnClickListener(null);
    audioTurnVideoOnView = null;
    hangupView.setOnClickListener(null);
    hangupView = null;
    // The change-camera listener is cleared like the others even though the activity never held
    // this view.
    changeCameraView.setOnClickListener(null);
    changeCameraView = null;
  }
}
