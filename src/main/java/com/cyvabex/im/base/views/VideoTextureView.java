/*
 * Shows a video in a full-screen viewer with a cover image, download-state overlays, play and
 * pause buttons and an auto-hiding control bar. A TextureView supplies a Surface, and
 * prepareSurface builds a PausableMediaPlayer on it once both the surface and a uri exist. The
 * player's onPrepared callback then sizes the view and either starts playback or seeks to an early
 * frame. Download progress and playback share one state field, and updateState turns each state
 * into a set of visible overlays. A shared handler runnable hides the controls three seconds after
 * playback starts, and checkAndExit animates the video back to its origin rectangle before closing
 * the hosting ViewImageActivity.
 */
package com.cyvabex.im.base.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.cyvabex.im.R;
import com.cyvabex.im.camera.alpha.CameraStateListener;
import com.cyvabex.im.camera.alpha.CaptureListener;
import com.cyvabex.im.camera.alpha.FrameListener;
import com.cyvabex.im.camera.alpha.RecordCallback;
import com.cyvabex.im.camera.alpha.SwitchListener;
import com.cyvabex.im.camera.alpha.ZoomListener;
import com.cyvabex.im.camera.gallery.PausableMediaPlayer;
import com.cyvabex.im.camera.gallery.ViewImageActivity;
import com.cyvabex.im.camera.gallery.ViewPoint;
import com.cyvabex.im.camera.gallery.VideoPlayControl;
import com.cyvabex.im.chat.util.FileUtils2;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.ImageSourceCallback;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DisplayUtils;

import java.io.File;

/**
 * Registers itself as every player, surface, click, touch and seek-bar listener, so each callback
 * below runs on this one view and shares its flags.
 */
public class VideoTextureView extends RelativeLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        TextureView.SurfaceTextureListener, View.OnClickListener, View.OnTouchListener, FMediaBar.SeekListener {

    private TextureView textureView;
    private AppCompatImageView playButton;
    private AppCompatImageView pauseButton;
    private FMediaBar mediaBar;
    private View bottomLayout;
    private SketchSampleImageView imageView;
    private ProgressView progressView;
    private VectorCompatTextView sizeText;
    private View parentView;
    private View curtainView;
    private View rootView;

    private String coverLocalPath;
    private String coverUrl;

    private AudioManager audioManager;

    private FrameListener preparedCallback;
    private MediaPlayer mediaPlayer;
    /**
     * When false, onPrepared only seeks to an early frame and waits; startPlay sets it to true if
     * called before preparation completes.
     */
    private boolean autoStart;

    /**
     * Passed to adjustLayout: true sizes the video to the screen width, false fits the whole video
     * inside the screen.
     */
    private boolean fillScreen = true;
    /**
     * When false, updateState and changeControlState leave visibility untouched, and startPlay
     * hides all controls.
     */
    private boolean touchEnabled = true;// touch enable
    /**
     * While set together with playCallback, a play click goes to that callback instead of starting
     * playback, and the flag is cleared after one use.
     */
    private boolean waitingForCallback = false;// waiting to play
    private CaptureListener playCallback;

    /**
     * Playback states run 10 to 17 and download states 1 to 4, so the checks state <
     * STATE_CLICK_TO_PREVIEW and state >= STATE_CLICK_TO_PREVIEW separate the first three download
     * states from the rest.
     */
    private static final int STATE_UNKNOWN = 10;

    private static final int STATE_PREPARING = 11;

    private static final int STATE_SEEK_TO = 12;

    private static final int STATE_START = 15;

    private static final int STATE_PAUSE = 16;

    private static final int STATE_STOP = 17;

    /**
     * Download overlay states; setStateWaiting maps to STATE_DOWNLOAD_COMPLETE and
     * setStateComplete maps to STATE_CLICK_TO_PREVIEW.
     */
    private static final int STATE_TOTAL_SIZE = 1;
    private static final int STATE_DOWNLOADING = 2;
    private static final int STATE_DOWNLOAD_COMPLETE = 3;
    private static final int STATE_CLICK_TO_PREVIEW = 4;

    private boolean loopPlay = false;
    private boolean prepared = false;
    private boolean playing = false;
    /**
     * Stays true until the first auto-started preparation; onPrepared uses it to choose the flag
     * passed to mediaBar.updateDuration.
     */
    private boolean firstPrepare = true;

    /**
     * Whether the control bar should be shown; changeControlState flips it and dismissBarRunnable
     * forces it off.
     */
    private boolean menuBarShown = true;

    /**
     * Makes setOriginView take effect only once, so a later call cannot replace the exit-animation
     * target.
     */
    private boolean originViewSet = false;

    /**
     * When the show animation is enabled, init and updateState do nothing until animationFinished
     * is set by the image view's animation listener.
     */
    private boolean animationEnabled = false;
    private boolean animationFinished = false;

    private SwitchListener stateListener;
    private ZoomListener alphaListener;
    private View.OnClickListener downloadClickListener;
    private RecordCallback playbackListener;
    /**
     * Holds either a download state or a playback state; updateState keeps the value even when it
     * skips the view changes.
     */
    private int state = STATE_UNKNOWN;

    /**
     * Playback position in milliseconds saved by savePauseTime; -1 or 0 means none, and startPlay
     * seeks to it once and then resets it to -1.
     */
    private int pauseTime = -1;
    /**
     * Only forwarded to preparedCallback in onPrepared; nothing shown here changes it from 0.
     */
    private long savedPosition = 0;
    /**
     * Created in onSurfaceTextureAvailable and nulled when the texture is destroyed;
     * prepareSurface does nothing while it is null.
     */
    private Surface surface = null;

    private Uri uri = null;
    /**
     * Screen rectangle of the thumbnail the viewer opened from; checkAndExit shrinks the video
     * back into it, and a null value makes exit go straight to the activity.
     */
    ViewPoint startViewPoint;

    /**
     * Cleared by showMenuBar so that a hide animation still running does not set the bar to GONE
     * when its end callback fires after the bar was shown again.
     */
    private boolean hideBarOnAnimationEnd = true;

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rootView = inflate(context, R.layout.texture_play, this);
        textureView = rootView.findViewById(R.id.video_view);

        playButton = rootView.findViewById(R.id.play_btn);
        pauseButton = rootView.findViewById(R.id.pause_btn);
        mediaBar = rootView.findViewById(R.id.media_bar);
        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        imageView = rootView.findViewById(R.id.view_image_img);
        progressView = rootView.findViewById(R.id.view_image_progress);
        sizeText = rootView.findViewById(R.id.view_video_original);
        parentView = rootView.findViewById(R.id.parent);
        curtainView = rootView.findViewById(R.id.curtain_view);

        mediaBar.setSeekListener(this);
        mediaBar.setSilentEnable(true);
        mediaBar.setPlaySilentClickListener(this);
        parentView.setOnClickListener(this);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        textureView.setOnClickListener(this);
        sizeText.setOnClickListener(this);
        imageView.setOnClickListener(this);

        textureView.setSurfaceTextureListener(this);
        bottomLayout.setOnTouchListener(this);
        mediaBar.setTouchListener(this);

        // Assigned directly rather than through updateState, so no overlay visibility changes
        // until a later setter runs.
        state = STATE_TOTAL_SIZE;
        // A maximum of 100 lets setDownloadProgress pass percentages straight through.
        progressView.setfMax(100.0F);

        if (AppEnv.isGroupVisible()) {
            // 设置控制条位置
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mediaBar.getLayoutParams();
            // Lifts the control bar by 60dp plus AppEnv.getPageMode() when AppEnv.isGroupVisible()
            // is true; the cast assumes the bar sits in a LinearLayout.
            lp.bottomMargin = DisplayUtils.dpToPxDefault(60) + AppEnv.getPageMode();
            mediaBar.setLayoutParams(lp);
        }
    }

    /**
     * Takes the path only if the file exists; otherwise uri and state stay as they were and the
     * call is a no-op that still allows chaining.
     */
    public VideoTextureView setLocalPath(String localPath) {
        if (!TextUtils.isEmpty(localPath)) {
            File file = new File(localPath);
            if (file.exists()) {
                this.uri = Uri.fromFile(file);
                // Resets to STATE_UNKNOWN so the cover and play button show; the visibility update
                // is skipped while a show animation is enabled, and init applies the state later.
                state = STATE_UNKNOWN;
                if (!animationEnabled) {
                    updateState(STATE_UNKNOWN);
                }
            }
        }
        return this;
    }

    public VideoTextureView setUri(Uri uri) {
        this.uri = uri;
        state = STATE_UNKNOWN;
        if (!animationEnabled) {
            updateState(STATE_UNKNOWN);
        }
        return this;
    }

    /**
     * Applies only the first cover given: after either field is set, later calls are logged and
     * ignored. The sources are tried in order: an existing local file, then a file already in the
     * Fresco disk cache, then an asynchronous fetch that binds the file when it arrives.
     */
    public void setCover(String coverLocalPath, String coverUrl) {
        if (TextUtils.isEmpty(this.coverLocalPath) && TextUtils.isEmpty(this.coverUrl)) {
            FriendiumLog.verbose("[VideoTextureView] [setCover] localPath:" + coverLocalPath + "  coverUrl:" + coverUrl);
            this.coverLocalPath = coverLocalPath;
            this.coverUrl = coverUrl;

            if (!TextUtils.isEmpty(coverLocalPath)) {
                File file = new File(coverLocalPath);
                if (file.exists()) {
                    imageView.bindImage(file, null);
                    return;
                }
            }
            if (!TextUtils.isEmpty(coverUrl)) {
                File file = FrescoUtils.getCachedFile(coverUrl);
                // getCachedFile may return null or a path that no longer exists, so both cases
                // fall through to the network fetch.
                if (file != null && file.exists()) {
                    imageView.bindImage(file, null);
                    return;
                }
                FrescoUtils.fetchToDiskCache(coverUrl, new ImageSourceCallback() {
                    @Override
                    public void onFileReady(File file) {
                        if (file != null && file.exists()) {
                            imageView.bindImage(file, null);
                        }
                    }

                    @Override
                    public void onProgress(int percent) {

                    }

                    @Override
                    public void onPathReady(String path) {

                    }
                });
            }
        } else {
            FriendiumLog.verbose("[VideoTextureView] [setCover] has set cover, do not need set again !!!");
        }

    }

    public VideoTextureView setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    public VideoTextureView setFillScreen(boolean fill) {
        fillScreen = fill;
        return this;
    }

    public void setAlphaChangeListener(ZoomListener listener) {
        alphaListener = listener;
        imageView.setAlphaChangeListener(alphaListener);
    }

    /**
     * The listener is installed even when enable is false. Its onStart marks the show animation
     * finished and calls init, which is what starts preparation after the animation.
     */
    public VideoTextureView setShowAnimation(boolean enable) {
        FriendiumLog.verbose("[VideoTextureView] [setShowAnimationEnable] enable:" + enable);
        imageView.setShowAnimationEnable(enable);
        imageView.setAnimationListener(new CameraStateListener() {
            @Override
            public void onStart() {
                FriendiumLog.verbose("[VideoTextureView] [onShowAnimationEnd]");
                animationFinished = true;
                init();
            }

            @Override
            public void onStop() {

            }
        });
        animationEnabled = enable;
        // Hides the controls so they do not appear over the zoom animation; updateState restores
        // them only after the animation finishes.
        if (animationEnabled) {
            bottomLayout.setVisibility(GONE);
            playButton.setVisibility(GONE);
            pauseButton.setVisibility(GONE);
        }
        return this;
    }

    public void setBgAlpha(int alpha) {
        // mutate() keeps the alpha change on this view's background drawable instead of on a
        // drawable shared from resources.
        parentView.getBackground().mutate().setAlpha(alpha);
    }

    /**
     * Tells the state listener the controls are off, then either lets the activity animate its own
     * exit (no origin point) or shrinks the video into the origin rectangle over 150ms and closes
     * the activity.
     */
    public void checkAndExit() {
        FriendiumLog.verbose("[VideoTextureView] [checkAndExit] mStartViewPoint" + startViewPoint);
        if (stateListener != null) {
            stateListener.onSwitch(false);
        }
        if (startViewPoint == null) {
            if (getContext() instanceof ViewImageActivity) {
                ViewImageActivity activity = (ViewImageActivity) getContext();
                activity.animateExit();
            }
            return;
        }
        // Example: origin 200px wide and texture 1080px wide give scaleX of about 0.185. With
        // texture x at 0 and origin left at 100, translateX = 0 - 100 - (200 - 1080) / 2 = 340, so
        // translationX(-340) moves the scaled centre from 540 to 200, the origin's centre.
        float scaleX = startViewPoint.getWidth() * 1.0f / textureView.getWidth();
        float scaleY = startViewPoint.getHeight() * 1.0f / textureView.getHeight();
        int translateX = (int) textureView.getX() - startViewPoint.getLeft() - (startViewPoint.getWidth() - textureView.getWidth()) / 2;
        int translateY = (int) textureView.getY() - startViewPoint.getTop() - (startViewPoint.getHeight() - textureView.getHeight()) / 2;

        playButton.setVisibility(GONE);
        pauseButton.setVisibility(GONE);
        bottomLayout.setVisibility(GONE);
        imageView.setVisibility(GONE);

        // Disables taps and touch-driven overlay changes so nothing reappears during the exit
        // animation.
        touchEnabled = false;
        setBgAlpha(0);
        textureView.animate().scaleX(scaleX).scaleY(scaleY).translationX(-translateX).translationY(-translateY).setDuration(150);
        // The delay matches the 150ms animation, so the activity closes when the shrink ends.
        textureView.postDelayed(() -> {
            finishExit();
        }, 150);
    }

    private void finishExit() {
        textureView.clearAnimation();
        if (getContext() instanceof ViewImageActivity) {
            ViewImageActivity activity = (ViewImageActivity) getContext();
            activity.exitActivity();
        }
    }

    public void setOriginView(ViewPoint point) {
        if (originViewSet) {
            return;
        }
        imageView.setOriginView(point);
        imageView.setShowAnimationTime(400);
        FriendiumLog.verbose("[VideoTextureView] [setOriginView] viewpoint:" + point);
        startViewPoint = point;
        originViewSet = true;
    }

    /**
     * Needs a uri and, if the show animation is enabled, a finished animation. A prepared player
     * is started only when autoStart is set; otherwise prepareSurface builds a new player, which
     * waits silently if the surface is not yet available, because onSurfaceTextureAvailable calls
     * prepareSurface again.
     */
    public synchronized void init() {
        FriendiumLog.verbose("[VideoTextureView]  start init ... ");
        if (uri == null) {
            FriendiumLog.error("[VideoTextureView] [init] mUri is null...");
            return;
        }

        if (animationEnabled && !animationFinished) {// animaiton has not finished
            FriendiumLog.verbose("[VideoTextureView] [init] in show animationing");
            return;
        }

        //init menubar
        this.menuBarShown = true;

        if (prepared) {                           //如果已经准备好，那么由调用者控制是否需要播放
            if (autoStart) {
                startPlay();
            }
            return;
        }

        prepareSurface();
    }

    public void setLoop(boolean isLoop) {
        loopPlay = isLoop;
    }

    public void hideControls() {
        bottomLayout.setVisibility(GONE);
        playButton.setVisibility(GONE);
        pauseButton.setVisibility(GONE);
    }

    public void setTouchEnabled(boolean enable) {
        touchEnabled = enable;
    }

    /**
     * Shows the formatted byte size on the size label and switches to the total-size overlay,
     * which also forces the control bar on through setMenuBarViewEnable.
     */
    public void setVideoSize(long size) {
        FriendiumLog.verbose("[VideoTextureView] [setVideoSize] size:" + size);
        updateState(STATE_TOTAL_SIZE);
        sizeText.setText(FileUtils2.formatFileSize(size));
    }

    public void setStateDownloading() {
        FriendiumLog.verbose("[VideoTextureView] [startDownload]");
        updateState(STATE_DOWNLOADING);
    }

    public void setDownloadClickListener(View.OnClickListener clickListener) {
        downloadClickListener = clickListener;
    }

    /**
     * Progress is on the 0 to 100 scale set in the constructor; each call also re-applies the
     * downloading overlay.
     */
    public void setDownloadProgress(int progress) {
        updateState(STATE_DOWNLOADING);
        if (progressView != null) {
            progressView.setProgress(progress);
        }
    }

    public void setStateComplete() {
        updateState(STATE_CLICK_TO_PREVIEW);
    }

    public void setStateWaiting() {
        updateState(STATE_DOWNLOAD_COMPLETE);
    }

    /**
     * Always discards any existing player and clears prepared before building a new one, so a
     * second call restarts preparation from scratch. prepareAsync returns at once and onPrepared
     * continues the flow. Any exception from setDataSource or setSurface is logged, and the player
     * is left unprepared.
     */
    private void prepareSurface() {
        FriendiumLog.verbose("[VideoTextureView]  [prepareTextureView]  mSurface:" + surface);
        if (surface == null) {
            return;
        }
        try {
            prepared = false;
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = new PausableMediaPlayer();
            mediaPlayer.reset();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);

            textureView.requestFocus();
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
            state = STATE_PREPARING;
        } catch (Exception msg) {
            FriendiumLog.error("[VideoTextureView] [prepareTextureView] msg:" + msg);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        FriendiumLog.warn("[VideoTextureView] [onSurfaceTextureAvailable]");
        // Either this or init can call prepareSurface first; preparation really begins on
        // whichever call finds both the surface and the uri present.
        this.surface = new Surface(surfaceTexture);
        prepareSurface();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        FriendiumLog.warn("[VideoTextureView] [onSurfaceTextureSizeChanged]");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        FriendiumLog.warn("[VideoTextureView] [onSurfaceTextureDestroyed]");
        // Pauses without updateState, so the overlays and the playing flag keep their playing
        // values.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (audioManager != null) {
            audioManager.abandonAudioFocus(null);
        }
        // Returning true lets the TextureView release the SurfaceTexture; nulling the Surface
        // keeps prepareSurface from using it until a new texture is available.
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        FriendiumLog.verbose("[VideoTextureView]  [onPrepared]");
        if (preparedCallback != null) {
            preparedCallback.onFrame(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), toSeconds(mediaPlayer.getDuration()), savedPosition);
        }

        if (null != mediaBar) {
            // The second argument is true on the first preparation or when no pause position is
            // saved, and false when resuming from a saved position.
            if (firstPrepare || pauseTime <= 0) {
                mediaBar.updateDuration(mediaPlayer.getDuration(), true);
            } else {
                mediaBar.updateDuration(mediaPlayer.getDuration(), false);
            }
        }
        prepared = true;
        FriendiumLog.warn("[VideoTextureView] [onPrepared] mPauseTime onPrepared ,mPauseTime= " + pauseTime + " , mFlagAutoStart = " + autoStart + " , mFlagIsFirstPrepare = " + firstPrepare);
        try {
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        } catch (Exception e) {
            FriendiumLog.verbose("[VideoTextureView] [onPrepared] setVideoScalingMode error," + e);
        }
        mediaPlayer.setLooping(loopPlay);
        // The video dimensions are known only after preparation, so the view is sized here rather
        // than when the uri is set.
        adjustLayout(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), fillScreen);
        //Not Auto Start
        if (!autoStart) {
            // Seeks to 30ms so the surface shows a frame without playing; state is set directly,
            // so the overlays from STATE_UNKNOWN stay up.
            mediaPlayer.seekTo(30);
            state = STATE_SEEK_TO;
            return;
        } else {
            if (firstPrepare) {
                firstPrepare = false;
            }
        }
        startPlay();
    }

    /**
     * Before preparation this only records autoStart, and onPrepared calls it again once the
     * player is ready. If the player is already playing, only the overlays, the bar and
     * keep-screen-on are refreshed, so repeated calls do not restart audio focus or the timer.
     */
    public synchronized void startPlay() {
        if (!prepared) {
            FriendiumLog.verbose("[VideoTextureView]  [startPlay] TextureView is no prepared...");
            autoStart = true;
            return;
        }
        updateState(STATE_START);

        showMenuBar();

        FriendiumLog.warn("[VideoTextureView]  [startPlay]  mFlagIsPlaying = " + playing);
        if (!mediaPlayer.isPlaying()) {
            playing = true;
            if (audioManager == null) {
                audioManager = (AudioManager) (getContext().getSystemService(Context.AUDIO_SERVICE));
            }
            // Transient focus is requested with a null listener, and the result is only logged, so
            // playback starts whether or not focus is granted.
            int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            FriendiumLog.verbose("[VideoTextureView] [startPlay] result:" + result + "    GRANTED:" + AudioManager.AUDIOFOCUS_GAIN);
            if (mediaPlayer != null) {
                // Resumes from a position stored by savePauseTime; resetting to -1 keeps a later
                // start from jumping back to it.
                if (pauseTime > 0) {
                    mediaPlayer.seekTo(pauseTime);
                    pauseTime = -1;
                }
                FriendiumLog.warn("[VideoTextureView] [startPlay]  mMediaPlayer.start");
                mediaPlayer.start();
            }

            if (!touchEnabled) {
                pauseButton.setVisibility(GONE);
                playButton.setVisibility(GONE);
                bottomLayout.setVisibility(GONE);
                curtainView.setVisibility(GONE);
            }
            mediaBar.startTimer();

            if (null != playbackListener) {
                playbackListener.onReady();
            }
            // Auto-hide is scheduled only for videos longer than 3 seconds, so short clips keep
            // their controls on screen.
            if (getTotalDuration() > 3000) {
                AppEnv.getHandler().removeCallbacks(dismissBarRunnable);
                AppEnv.getHandler().postDelayed(dismissBarRunnable, 3000);
            }
        }
        textureView.setKeepScreenOn(true);
    }

    public static int toSeconds(long millis) {
        // The cast applies before the division, so the value is truncated milliseconds over 1000:
        // 2500 gives 2, and anything under 1000, including 0, is raised to 1.
        int result = (int) millis / 1000;
        if (result <= 0) {
            result = 1;
        }

        return result;
    }

    /**
     * Returns 0 when there is no player or when getDuration throws, for example in a state where
     * the duration is not available.
     */
    public long getTotalDuration() {
        long totalduration = 0;
        try {
            if (mediaPlayer != null) {
                totalduration = mediaPlayer.getDuration();
            }
        } catch (Exception e) {

        }
        return totalduration;
    }

    @Override
    public void onClick(View view) {
        FriendiumLog.verbose("[VideoTextureView] [onClick] view:" + view);
        // The background, cover and video surface all toggle the controls; the size label hands
        // the click to the download listener, and the mute icon is handled because the media bar
        // forwards its click here.
        switch (view.getId()) {
            case R.id.parent:
            case R.id.view_image_img:
            case R.id.video_view:
                changeControlState(true);
                break;
            case R.id.play_btn:
                if (waitingForCallback && playCallback != null) {
                    playCallback.onCapture();
                    waitingForCallback = false;
                    break;
                }
                startPlay();
                break;
            case R.id.pause_btn:
                pausePlay();
                break;
            case R.id.view_video_original:
                if (downloadClickListener != null) {
                    downloadClickListener.onClick(view);
                }
                break;
            case R.id.img_play_silent:
                toggleSilent();
                break;
        }
    }

    public void refreshSilent() {
        mediaBar.setPlaySilent(VideoPlayControl.INSTANCE.isPlaySilent());
    }

    /**
     * Flips the shared mute setting and restarts the 3-second hide timer so the bar stays up
     * briefly after the tap.
     */
    private void toggleSilent() {
        VideoPlayControl.INSTANCE.togglePlaySilent();
        mediaBar.setPlaySilent(VideoPlayControl.INSTANCE.isPlaySilent());
        AppEnv.getHandler().removeCallbacks(dismissBarRunnable);
        AppEnv.getHandler().postDelayed(dismissBarRunnable, 3000);
    }

    /**
     * With changeText true, a shown flag whose bar is not actually visible stays true, so a tap
     * reveals the bar instead of toggling it off. In every other case the flag flips. Play and
     * pause buttons are hidden in the first three download states. During playback the pause
     * button follows the bar. Otherwise the play button stays up and auto-hide is cancelled.
     */
    public void changeControlState(boolean changeText) {
        FriendiumLog.verbose("[VideoTextureView]  [changeControlState] mFlagEnableTouch:" + touchEnabled + "  state:" + state + "  mFlagShowMenuBar:" + menuBarShown);
        if (!touchEnabled) {
            return;
        }

        if (changeText && menuBarShown && bottomLayout.getVisibility() != View.VISIBLE) {
            menuBarShown = true;
        } else {
            menuBarShown = !menuBarShown;
        }
        setMenuBarViewEnable(menuBarShown);
        if (menuBarShown) {
            AppEnv.getHandler().removeCallbacks(dismissBarRunnable);
            AppEnv.getHandler().postDelayed(dismissBarRunnable, 3000);
        }

        if (state < STATE_CLICK_TO_PREVIEW) {
            playButton.setVisibility(GONE);
            pauseButton.setVisibility(GONE);
        } else {
            if (state == STATE_START) {
                pauseButton.setVisibility(menuBarShown ? VISIBLE : GONE);
                playButton.setVisibility(GONE);
            } else {
                playButton.setVisibility(VISIBLE);
                pauseButton.setVisibility(GONE);
                AppEnv.getHandler().removeCallbacks(dismissBarRunnable);
            }
        }
    }

    /**
     * Sets the flag to true and then calls changeControlState(false), which flips it to false, so
     * the run always ends with the bar hidden. Example: the bar is already hidden and the flag is
     * false; the runnable makes it true, the toggle makes it false, and the bar stays hidden.
     */
    private Runnable dismissBarRunnable = new Runnable() {
        @Override
        public void run() {
            FriendiumLog.verbose("[VideoTextureView] [dismissBarRunnable] start dismiss control...");

            if (playbackListener != null) {
                playbackListener.onResult(false);
            }
            menuBarShown = true;
            changeControlState(false);
        }
    };

    /**
     * Notifies the state listener first, so it hears about every show or hide request, even one
     * the current download state overrides by keeping the bar hidden.
     */
    private void setMenuBarViewEnable(boolean enable) {
        notifyStateListener(enable);

        if (state >= STATE_CLICK_TO_PREVIEW) {
            if (enable) {
                showMenuBar();
            } else {
                hideMenuBar();
            }
        } else {
            hideMenuBar();
        }
    }

    private void showMenuBar() {
        hideBarOnAnimationEnd = false;

        // Returns after clearing the flag, so an already visible bar whose hide animation is still
        // running is not set to GONE when that animation ends.
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        bottomLayout.clearAnimation();
        bottomLayout.animate().alpha(1).setDuration(200);
        // Visibility is set at once while alpha animates to 1, so the bar fades in over 200ms.
        bottomLayout.setVisibility(VISIBLE);
    }

    private void hideMenuBar() {
        hideBarOnAnimationEnd = true;

        if (bottomLayout.getVisibility() == View.GONE) {
            return;
        }

        bottomLayout.clearAnimation();
        // The GONE happens only when the fade ends and no showMenuBar call has cleared the flag in
        // the meantime.
        bottomLayout.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (hideBarOnAnimationEnd) {
                    bottomLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void notifyStateListener(boolean show) {
        if (stateListener != null) {
            stateListener.onSwitch(show);
        }
    }

    /**
     * Acts only while the player is actually playing. The timer cancel runs either way for videos
     * longer than 3 seconds, so a paused video keeps its controls visible.
     */
    public void pausePlay() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                try {
                    mediaPlayer.pause();
                    updateState(STATE_PAUSE);
                    playing = false;
                    mediaBar.pauseTimer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (playbackListener != null) {
                    playbackListener.onCancel();
                }
            }
        }
        if (getTotalDuration() > 3000) {
            AppEnv.getHandler().removeCallbacks(dismissBarRunnable);
        }
    }

    /**
     * Releases the player and clears prepared, so the next init builds a new player on the current
     * surface. The mute icon is re-synced from the shared setting.
     */
    public void stopPlay() {
        FriendiumLog.warn("[VideoTextureView]  [stop] mFlagIsPlaying:" + playing);
        updateState(STATE_STOP);

        playing = false;
        prepared = false;
        mediaBar.pauseTimer();
        mediaBar.setPlaySilent(VideoPlayControl.INSTANCE.isPlaySilent());

        if (playbackListener != null) {
            playbackListener.onCancel();
        }

        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FriendiumLog.warn("[VideoTextureView] stopTest  Exception = " + e.getMessage());
        } finally {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        textureView.setKeepScreenOn(false);
    }


    /**
     * The player is kept, so a later startPlay restarts from the beginning because isPlaying is
     * false and no pause position is saved. The playback listener receives both onCancel and
     * onError on completion.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        AppEnv.getHandler().removeCallbacks(dismissBarRunnable);
        updateState(STATE_STOP);
        playing = false;
        mediaBar.resetProgress();
        if (playbackListener != null) {
            playbackListener.onCancel();
            playbackListener.onError();
        }

        waitingForCallback = false;
        textureView.setKeepScreenOn(false);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        FriendiumLog.verbose("[VideoTextureView]  onErrorTest what:" + what + "   extra:" + extra);
        // Returning false tells MediaPlayer the error was not handled, so the platform then calls
        // onCompletion and the view shows its stopped state.
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        FriendiumLog.verbose("[VideoTextureView] [onSeekComplete] ");
    }

    /**
     * The bar reports seconds, so the value is multiplied by 1000 for seekTo. Playback resumes
     * only when the playing flag is set, and the hide timer restarts only if more than 3 seconds
     * remain: duration 10000 and progress 8 leave 2000ms, so the bar stays up.
     */
    @Override
    public void onSeek(int progress) {
        FriendiumLog.verbose("[VideoTextureView]  [onSeek] progress:" + progress + "  mMediaPlayer:" + mediaPlayer);
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(progress * 1000);
            if (playing) {
                mediaPlayer.start();
                updateState(STATE_START);
                mediaBar.startTimer();
                playButton.setVisibility(GONE);
                pauseButton.setVisibility(VISIBLE);
                if ((getTotalDuration() - progress * 1000) > 3000) {
                    AppEnv.getHandler().removeCallbacks(dismissBarRunnable);
                    AppEnv.getHandler().postDelayed(dismissBarRunnable, 3000);
                }
            }
        }
    }

    public void setStateCallback(SwitchListener stateChangeListener) {
        this.stateListener = stateChangeListener;
    }

    //更新相关视图event
    public void adjustLayout(int videoWidth, int videoHeight, boolean fillSize) {
        int width = AppEnv.getScreenShortSide();
        int height = AppEnv.getScreenLongSide();

        // Zero or negative sizes skip scaling, so the view takes the whole screen size.
        if (videoWidth > 0 && videoHeight > 0) {
            float heightRatio = (float) videoHeight / (float) videoWidth;
            float screenRatio = (float) height / (float) width;

            if (fillSize) {          //if Fill the screen
                height = (int) (width * heightRatio);
            } else {
                if (heightRatio > screenRatio) {
                    width = (int) (height / heightRatio);
                } else {
                    height = (int) (width * heightRatio);
                }
            }
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.gravity = Gravity.CENTER;
        textureView.setLayoutParams(lp);
    }

    /**
     * Only positive positions replace the stored value, so position 0 keeps the previous pause
     * time.
     */
    public void savePauseTime() {
        if (null != mediaPlayer && prepared) {
            try {
                int curPs = mediaPlayer.getCurrentPosition();
                if (curPs > 0) {
                    pauseTime = curPs;
                }
                FriendiumLog.warn("[VideoTextureView] mPauseTime setPauseTime = " + pauseTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //syncState
    private void updateState(int newSate) {
        // Stored before the early returns, so changeControlState and later calls still see the
        // latest state even when the overlays are not updated.
        state = newSate;

        FriendiumLog.verbose("[VideoTextureView]  [updateState] state:" + state + "  mFlagEnableTouch：" + touchEnabled + " animationEnable:" + animationEnabled + "  animationFinish:" + animationFinished);
        if (!touchEnabled) {
            return;
        }

        if (animationEnabled && !animationFinished) {
            FriendiumLog.verbose("[VideoTextureView] [updateState] animation is showing...");
            return;
        }

        switch (state) {
            case VideoTextureView.STATE_TOTAL_SIZE:
                setViewsVisible(new View[]{imageView, sizeText, curtainView}, true);
                setViewsVisible(new View[]{playButton, pauseButton, progressView, bottomLayout}, false);
                // Forces the bar on, but setMenuBarViewEnable hides it below
                // STATE_CLICK_TO_PREVIEW, so in effect this only notifies the state listener with
                // true.
                setMenuBarViewEnable(true);
                break;
            case VideoTextureView.STATE_DOWNLOADING:
                setViewsVisible(new View[]{imageView, progressView, curtainView}, true);
                setViewsVisible(new View[]{playButton, pauseButton, sizeText, bottomLayout}, false);
                break;
            case VideoTextureView.STATE_DOWNLOAD_COMPLETE:
                setViewsVisible(new View[]{imageView, sizeText, curtainView}, true);
                setViewsVisible(new View[]{playButton, pauseButton, progressView, bottomLayout}, false);
                break;
            case VideoTextureView.STATE_CLICK_TO_PREVIEW:
                setViewsVisible(new View[]{imageView, playButton, curtainView}, true);
                setViewsVisible(new View[]{sizeText, pauseButton, progressView, bottomLayout}, false);
                break;
            case VideoTextureView.STATE_PAUSE:
                setViewsVisible(new View[]{playButton}, true);
                setViewsVisible(new View[]{imageView, pauseButton, sizeText, progressView, curtainView}, false);
                break;
            case VideoTextureView.STATE_STOP:
                setViewsVisible(new View[]{playButton, imageView}, true);
                setViewsVisible(new View[]{pauseButton, sizeText, progressView, curtainView}, false);
                break;
            case STATE_START:
                // Only hides overlays; the bottom bar is left to showMenuBar, which startPlay
                // calls first.
                setViewsVisible(new View[]{imageView, playButton, sizeText, progressView, curtainView}, false);
                break;
            case STATE_UNKNOWN:
            case STATE_PREPARING:
            case STATE_SEEK_TO:
                setViewsVisible(new View[]{imageView, playButton, bottomLayout, curtainView}, true);
                setViewsVisible(new View[]{sizeText, pauseButton, progressView}, false);
                break;
        }
    }

    private void setViewsVisible(View[] view, boolean visible) {
        if (view != null && view.length > 0) {
            int targetVisible = visible ? VISIBLE : GONE;
            for (View v : view) {
                if (v != null) {
                    v.setVisibility(targetVisible);
                }
            }
        }
    }

    /**
     * On press, asks ancestors not to intercept, so dragging the seek bar is not taken over by a
     * scrolling parent; release or cancel restores normal interception. Returning false leaves the
     * event to the touched view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setParentTouchIntercept(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setParentTouchIntercept(false);
                break;
        }
        return false;
    }

    private void setParentTouchIntercept(boolean intercept) {
        //viewgroup do not intercept touch event
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(intercept);  //对父view不拦截
        }
    }
}
