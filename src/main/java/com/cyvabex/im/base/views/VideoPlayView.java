/*
 * Video player view that combines a VideoView, play and pause buttons and an FMediaBar.
 * setVideoPath or setVideoUri load the source and register this view as the player's prepared,
 * completion, error and click listener. onPrepared reports the frame size and duration, sizes the
 * video, and then either shows the play button or starts playback. play() and pause() keep the
 * playing flag, audio focus, buttons, media bar timer and RecordCallback in step. For videos
 * longer than 3 s, a delayed task on the AppEnv handler hides the controls 3 s after playback
 * starts or after a seek. onCompletion resets the controls, and the media bar's seek positions
 * come back through onSeek.
 */
package com.cyvabex.im.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatImageView;

import com.cyvabex.im.R;
import com.cyvabex.im.camera.alpha.CaptureListener;
import com.cyvabex.im.camera.alpha.FrameListener;
import com.cyvabex.im.camera.alpha.RecordCallback;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.CalendarUtils;

import java.io.File;

/**
 * 视频显示
 */
public class VideoPlayView extends RelativeLayout implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, View.OnClickListener, FMediaBar.SeekListener {

    private boolean controllerEnabled = true;

    private boolean playing = false;
    private boolean firstPrepare = true;
    private boolean autoStart;
    private AudioManager audioManager;
    private long startTime = 0;
    private boolean showController = false;
    private boolean keepRatio = true;
    private int pausePosition = -1;
    private boolean controlsVisible = true;
    private boolean interceptPlay = false;
    private boolean looping = false;
    private FMediaBar mediaBar;
    private VideoView videoView;
    private View rootView;
    private AppCompatImageView playButton;
    private AppCompatImageView pauseButton;
    private Context context;
    private RecordCallback playbackListener;
    private FrameListener prepareCallback;
    private View.OnTouchListener touchListener;
    private CaptureListener playInterceptor = null;

    /**
     * Runs on the AppEnv handler. The controls are hidden only when a RecordCallback was given, so
     * a view set up by the three-argument setVideoPath keeps its controls.
     */
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            if (playbackListener == null || mediaBar == null) {
                return;
            }

            playbackListener.onResult(false);
            mediaBar.setVisibility(GONE);
            pauseButton.setVisibility(GONE);
            playButton.setVisibility(GONE);
            controlsVisible = false;
        }
    };

    public VideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // With this view as root the layout is attached here, and the returned view is this view
        // itself.
        rootView = inflate(context, R.layout.video_play, this);
        videoView = rootView.findViewById(R.id.video_view);
        playButton = rootView.findViewById(R.id.play_btn);
        pauseButton = rootView.findViewById(R.id.pause_btn);
        mediaBar = rootView.findViewById(R.id.media_bar);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        mediaBar.setSeekListener(this);
    }

    /**
     * 播放时是否显示进度条
     */
    public void setShowController(boolean show) {
        showController = show;
    }

    public void setVideoPath(String videoPath, boolean autoStart, FrameListener callback) {
        // Keeps the aspect ratio and passes no RecordCallback.
        setVideoPath(videoPath, autoStart, true, callback, null);
    }

    public void setVideoPath(String videoPath, boolean autoStart, boolean keepRatio,
                             FrameListener callback, RecordCallback listener) {
        // An empty path or a missing file does nothing, so the previous video and callbacks stay
        // in place.
        if (!TextUtils.isEmpty(videoPath)) {
            File file = new File(videoPath);
            if (file.exists()) {
                Uri uri = Uri.fromFile(file);
                setVideoUri(uri, autoStart, keepRatio, callback, listener);
            }
        }
    }

    public void setVideoUri(Uri uri, boolean autoStart, boolean keepRatio, FrameListener callback,
                            RecordCallback listener) {
        FriendiumLog.warn("bindView video, initVideo");
        this.autoStart = autoStart;
        this.keepRatio = keepRatio;
        if (uri != null) {
            // Resetting the flag lets the next onPrepared start playback when autoStart is set. A
            // null uri skips this, but autoStart and keepRatio have already changed.
            firstPrepare = true;
            videoView.setVideoURI(uri);
            videoView.requestFocus();
            videoView.setOnPreparedListener(this);
            videoView.setOnClickListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            prepareCallback = callback;
            playbackListener = listener;
        }
    }

    public void setLoop(boolean loop) {
        looping = loop;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The duration is passed through CalendarUtils.toSeconds, together with the current
        // startTime field.
        if (prepareCallback != null) {
            prepareCallback.onFrame(mp.getVideoWidth(), mp.getVideoHeight(),
                    CalendarUtils.toSeconds(mp.getDuration()), startTime);
        }

        if (mediaBar != null) {
            // The second argument is true except on a later prepare when a positive pause position
            // is kept.
            if (!firstPrepare && pausePosition > 0) {
                mediaBar.updateDuration(mp.getDuration(), false);
            } else {
                mediaBar.updateDuration(mp.getDuration(), true);
            }
        }

        FriendiumLog.warn("mPauseTime onPrepared ," +
                "mPauseTime= " + pausePosition +
                " , autoStart = " + autoStart +
                " , isFirstPrepare = " + firstPrepare);

        // Without autoStart, every prepare rewinds to the start and shows only the play button.
        if (!autoStart) {
            mp.seekTo(0);
            playButton.setVisibility(VISIBLE);
            pauseButton.setVisibility(GONE);
            mediaBar.setVisibility(GONE);
        } else if (firstPrepare) {
            firstPrepare = false;
            play();
        } else if (playing) {
            playing = false;
            play();
        }

        // Looping is applied only here, so setLoop takes effect at the next prepare.
        mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        mp.setLooping(looping);
        updateVideoSize(mp.getVideoWidth(), mp.getVideoHeight(), keepRatio);
    }

    /**
     * 防止异常中断崩溃
     *
     * @return 播放进度
     */
    public long getCurDuration() {
        // Returns 0 whenever the video is not playing, even when paused mid-way, and also when the
        // player throws.
        try {
            if (videoView != null && videoView.isPlaying()) {
                return videoView.getCurrentPosition();
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * 防止异常中断崩溃
     *
     * @return 播放总进度
     */
    public long getTotalDuration() {
        try {
            // VideoView reports -1 before the video is prepared, so the 3000 ms checks elsewhere
            // fail until then.
            if (videoView != null) {
                return videoView.getDuration();
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * 把视频跳到指定的位置
     *
     * @param pos
     */
    public void setSeekTo(int pos) {
        if (videoView != null) {
            videoView.seekTo(pos);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // The ids are switched on as constants; the lint suppression covers ids that are not
        // final.
        int vid = v.getId();
        switch (vid) {
            case R.id.play_btn:
                if (interceptPlay && playInterceptor != null) {
                    playInterceptor.onCapture();
                    interceptPlay = false;
                } else {
                    play();
                }
                break;
            case R.id.pause_btn:
                pause();
                break;
            // A tap on the video toggles the media bar.
            case R.id.video_view:
                toggleController();
                break;
            default:
        }
    }

    public void toggleController() {
        if (!controllerEnabled) {
            return;
        }

        int visibility = mediaBar.getVisibility();
        // The new visibility is reported to the RecordCallback. The pause button follows it only
        // while playing, so a paused view keeps its play button.
        visibility = visibility == View.VISIBLE ? View.GONE : View.VISIBLE;
        mediaBar.setVisibility(visibility);

        if (playbackListener != null) {
            playbackListener.onResult(mediaBar.getVisibility() == VISIBLE);
        }
        if (videoView.isPlaying()) {
            pauseButton.setVisibility(visibility);
        }
    }

    public void play() {
        // The playing flag makes repeated calls do nothing. Focus is requested before start so
        // audio doesn't begin before focus is held.
        if (!playing) {

            // Request audio focus for playback
            requestAudioFocus();

            playing = true;
            // The saved position is cleared after seeking so it is used for only one resume.
            if (pausePosition > 0) {
                videoView.seekTo(pausePosition);
                pausePosition = -1;
            }
            videoView.start();
            // The pause button appears only when playback starts from a visible play button, so an
            // autoStart playback begins with it hidden.
            if (playButton.getVisibility() == VISIBLE) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            playButton.setVisibility(View.GONE);

            if (showController) {
                mediaBar.setVisibility(View.VISIBLE);
                mediaBar.startTimer();
            }
            if (null != playbackListener) {
                playbackListener.onReady();
            }

            // Removing the task before posting keeps at most one pending hide. Videos of 3000 ms
            // or less, or not yet prepared (-1), get no hide timer.
            if (getTotalDuration() > 3000) {
                AppEnv.getHandler().removeCallbacks(hideControlsTask);
                AppEnv.getHandler().postDelayed(hideControlsTask, 3000);
            }
        }
    }

    public void pause() {
        // The UI and focus change only when playing, but the pending hide task is cancelled either
        // way for videos longer than 3 s.
        if (playing) {
            playing = false;
            videoView.pause();
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);

            mediaBar.setVisibility(View.GONE);
            mediaBar.pauseTimer();
            if (null != playbackListener) {
                playbackListener.onCancel();
            }

            // Both the request and the release pass a null listener, so they match.
            releaseAudioFocus();
        }
        if (getTotalDuration() > 3000) {
            AppEnv.getHandler().removeCallbacks(hideControlsTask);
        }
    }

    private void releaseAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(null);
        }
    }

    private void requestAudioFocus() {
        if (audioManager == null) {
            // The AudioManager is fetched once from the view's context and reused.
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        }

        // Asks for transient focus on the music stream; play() goes on to start the video without
        // checking the result.
        audioManager.requestAudioFocus(null,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request transient focus.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With setLooping(true) the player loops instead of completing, so this runs only for
        // playback that does not loop.
        playing = false;
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);

        mediaBar.setVisibility(View.GONE);
        mediaBar.resetProgress();
        if (null != playbackListener) {
            // Listeners get onCancel (paused) before onError (finished), so pause handling also runs
            // when the video ends by itself.
            playbackListener.onCancel();
            playbackListener.onError();
        }
        interceptPlay = false;

        releaseAudioFocus();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false leaves the error unhandled, so VideoView goes on with its own error
        // handling.
        Log.w("onErrorTest", "i:" + what + "   i1:" + extra);
        return false;
    }

    @Override
    public void onSeek(int pos) {
        // The media bar reports seconds and VideoView seeks in milliseconds. Example: pos 12 seeks
        // to 12000 ms. In a 20000 ms video that leaves 8000 ms, so the hide task is rescheduled.
        // At pos 18 only 2000 ms remain, no new task is posted, and any pending one stays.
        int seekTo = pos * 1000;
        if (videoView != null) {
            videoView.seekTo(seekTo);

            if (getTotalDuration() - seekTo > 3000) {
                AppEnv.getHandler().removeCallbacks(hideControlsTask);
                AppEnv.getHandler().postDelayed(hideControlsTask, 3000);
            }
        }
    }

    public void setTouchListener(OnTouchListener listener) {
        // A null listener is ignored and the current one is kept.
        if (listener != null) {
            touchListener = listener;
        }
    }

    public void updateVideoSize(int mVideoWidth, int mVideoHeight, boolean keepRatio) {
        // Starts from the portrait screen size: short side as width, long side as height.
        int width = AppEnv.getScreenShortSide();
        int height = AppEnv.getScreenLongSide();
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // 这里假设适配屏幕以不变形为优先
            float videoRatio = (float) mVideoHeight / mVideoWidth;
            // Example on 1080x1920: a 1920x1080 video (ratio 0.5625) gets 1080x607. A 720x1600
            // video (ratio 2.22) with keepRatio false gets 864x1920, and with keepRatio true gets
            // 1080x2400, taller than the screen. Zero video sizes keep the full screen size.
            if (keepRatio || !(videoRatio > (float) height / (float) width)) {
                height = (int) (width * videoRatio);
            } else {
                width = (int) (height / videoRatio);
            }
        }
        FrameLayout.LayoutParams mediaParams = new FrameLayout.LayoutParams(width, height);
        // The video is centred inside the space its parent gives it.
        mediaParams.gravity = Gravity.CENTER;
        videoView.setLayoutParams(mediaParams);
    }
}
