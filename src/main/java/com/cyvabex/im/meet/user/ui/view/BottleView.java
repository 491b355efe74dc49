/*
 * Draws a voice clip as a bottle whose width grows with the clip length, and plays or pauses it
 * when tapped. bind stores the MeetBean and sizes the root, image and shadow. The click handler
 * either pauses the shared AudioPlayer.instance or starts playback, downloading the file first if
 * it is not on disk. As the AudioPlayer.MeetPlayer callback target, the view switches between a
 * still and an animated image and counts down the remaining seconds during playback.
 */
package com.cyvabex.im.meet.user.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.library.download.DownloadTask;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.bean.MeetBean;
import com.cyvabex.im.meet.bottle2.AudioPlayer;
import com.cyvabex.im.meet.user.buddy.MUserPbHelper;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.ToastUtils;

import java.io.File;

public class BottleView extends RelativeLayout implements AudioPlayer.MeetPlayer {

    private View layoutRoot;
    private View bottleRoot;
    private MLDraweeView bottleImg;
    private TextView bottleText;
    private ImageView bottleShadow;
    /**
     * Set true when playback starts from this view and false on pause, stop or completion. The
     * click handler does not read it: it decides between pause and play from
     * AudioPlayer.instance.isPlaying(path).
     */
    private boolean playing = false;

    private MeetBean meetBean;

    public BottleView(Context context) {
        super(context);
        init(context);
    }

    public BottleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BottleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        View view = inflate(context, R.layout.m_bottle_layout, this);
        layoutRoot = view.findViewById(R.id.bottle_layout_root);
        bottleRoot = view.findViewById(R.id.bottle_root);
        bottleImg = view.findViewById(R.id.bottle_img);
        bottleText = view.findViewById(R.id.bottle_txt);
        bottleShadow = view.findViewById(R.id.bottle_shadow);


        // The whole view is the tap target. A missing bean or an empty audio path shows a failure
        // toast and nothing else happens.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FriendiumLog.warn("【BottleView】performClick  mMeetBean = " + (meetBean == null ? "null" : meetBean.bottleId));
                if (meetBean == null || TextUtils.isEmpty(meetBean.getAudioPath())) {
                    ToastUtils.showShortToast(R.string.handle_failure);
                    FriendiumLog.error("【BottleView】performClick  md5为空!!!");
                    return;
                }
                String path = meetBean.getAudioPath();
                // The play state is checked for this exact path, so tapping this bottle while a
                // different clip is playing takes the play branch, not the pause branch.
                if (AudioPlayer.instance.isPlaying(path)) {

                    FriendiumLog.warn("【BottleView】performClick  暂停播放");
                    AudioPlayer.instance.pause();
                    resetAnim();
                    playing = false;
                }
                else {

                    // Only clips from other users are reported through MUserPbHelper.listenAsync.
                    // The report is sent before the file check, so it goes out even if the
                    // download that follows fails.
                    if (meetBean.userId != AccountManager3.getInstance().getUuid()) {
                        MUserPbHelper.listenAsync(meetBean.bottleId, meetBean.userId);
                    }

                    final File file = new File(path);
                    // If the file is missing and url is empty, the tap starts no playback and
                    // shows no message.
                    if (!file.exists() || !file.isFile()) {
                        if (!TextUtils.isEmpty(meetBean.url)) {
                            FriendiumLog.warn("【BottleView】performClick  开始下载 url = " + meetBean.url);
                            // The download is keyed by the bean's md5 and written to the same
                            // path. Playback and the animation start only in onComplete, using the
                            // path the cache manager reports.
                            AppEnv.getCacheManager().downloadFile(meetBean.md5, meetBean.url, path, new DownloadTask() {
                                @Override
                                public void onComplete(String localPath) {
                                    FriendiumLog.warn("【BottleView】performClick  下载成功 localPath = " + localPath);
                                    AudioPlayer.instance.play(localPath, BottleView.this, false, "【BottleView】");
                                    showPlayingAnim();
                                    playing = true;
                                }

                                @Override
                                public void onProgress(long curSize, long totalSize) {

                                }

                                @Override
                                public void onStart() {
                                    FriendiumLog.error("【BottleView】performClick  下载 onCanceled!!! ");
                                }

                                @Override
                                public void onFinish() {
                                    FriendiumLog.error("【BottleView】performClick  下载 onFailed!!!");
                                }
                            });
                        }
                    }
                    else {
                        FriendiumLog.warn("【BottleView】performClick  文件存在 path = " + path);
                        AudioPlayer.instance.play(path, BottleView.this, false, "【BottleView】");
                        showPlayingAnim();
                        playing = true;
                    }
                }
            }
        });
    }

    public void bind(MeetBean bean, boolean unlock) {
        bind(bean, unlock, false);
    }

    /**
     * isOverdued selects the failed background and the inactive shadow. isPicked forces the short
     * size whatever the duration. The background is set before the null check, so it changes even
     * when the bean is null.
     */
    public void bind(MeetBean meet, boolean isOverdued, boolean isPicked) {
        this.meetBean = meet;

        int res;

        if (isOverdued) {
            bottleRoot.setBackgroundResource(R.drawable.m_bottle_fail_bg);
        }else {
            bottleRoot.setBackgroundResource(R.drawable.m_bottle_bg);
        }

        if (meet == null) {
            return;
        }

        // duration is in milliseconds. Under 10000 gives 120, 60 and 120 dp for root, image and
        // shadow; under 20000 gives 150, 90 and 150 dp; anything longer gives 180, 120 and 180 dp.
        // For example, a 15000 ms clip gets the middle widths.
        ViewGroup.LayoutParams layoutParams = layoutRoot.getLayoutParams();
        ViewGroup.LayoutParams imgLayoutParams = bottleImg.getLayoutParams();
        ViewGroup.LayoutParams shadowLayoutParams = bottleShadow.getLayoutParams();

        if (isOverdued) {
            res = R.drawable.shadow_inative_180;
        }else {
            res = R.drawable.shadow_180;
        }

        /**
         * 1. 0s - 10s 短
         * 2. 10s - 20s 长
         * 3. 20s - 30 s 超长
         */
        if (meet.duration < 10 * 1000 || isPicked) {   // 短

            layoutParams.width = DisplayUtils.dpToPxDefault(120.0F);
            imgLayoutParams.width = DisplayUtils.dpToPxDefault(60.0F);
            shadowLayoutParams.width = DisplayUtils.dpToPxDefault(120.0F);

        }else if (meet.duration < 20 * 1000) {  // 长

            layoutParams.width = DisplayUtils.dpToPxDefault(150.0F);
            imgLayoutParams.width = DisplayUtils.dpToPxDefault(90.0F);
            shadowLayoutParams.width = DisplayUtils.dpToPxDefault(150.0F);

        }else {  // 超长

            layoutParams.width = DisplayUtils.dpToPxDefault(180.0F);
            imgLayoutParams.width = DisplayUtils.dpToPxDefault(120.0F);
            shadowLayoutParams.width = DisplayUtils.dpToPxDefault(180.0F);

        }

        layoutRoot.setLayoutParams(layoutParams);

        // The height is 32 dp in every tier; only the widths change.
        imgLayoutParams.height = DisplayUtils.dpToPxDefault(32.0F);
        bottleImg.setLayoutParams(imgLayoutParams);
        bottleShadow.setLayoutParams(shadowLayoutParams);

        // Seconds are truncated, so 15900 ms shows "15s".
        bottleText.setText((meet.duration / 1000) + "s");

        bottleShadow.setImageResource(res);

        ImageOptions options = new ImageOptions();
        options.resourceId = getAnimId();
        options.animated = false;
        options.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
        // Shows the drawable for the clip's length without animating it until playback starts.
        FrescoUtils.displayRequest(options, bottleImg);
    }

    /**
     * showStopAnim and resetAnim both show the still image. resetAnim also puts back the full
     * duration text that updateProgress overwrote, while showStopAnim leaves the last countdown
     * value on screen.
     */
    private void showStopAnim() {
        ImageOptions options = new ImageOptions();
        options.resourceId = getAnimId();
        options.animated = false;
        options.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
        FrescoUtils.displayRequest(options, bottleImg);
    }

    private void showPlayingAnim() {
        ImageOptions options = new ImageOptions();
        options.resourceId = getAnimId();
        options.animated = true;
        options.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
        FrescoUtils.displayRequest(options, bottleImg);
    }

    private void resetAnim() {
        ImageOptions options = new ImageOptions();
        options.resourceId = getAnimId();
        options.animated = false;
        options.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
        FrescoUtils.displayRequest(options, bottleImg);

        bottleText.setText((meetBean.duration / 1000) + "s");
    }

    /**
     * Picks the drawable from duration alone, using the same 10 s and 20 s cutoffs as bind and
     * ignoring isPicked. A null bean gets the short drawable.
     */
    private int getAnimId() {
        int res;
        if (meetBean == null) {
            res = R.drawable.m_bottle_anim_120;
        }
        else if (meetBean.duration < 10 * 1000) {
            res = R.drawable.m_bottle_anim_120;
        }
        else if (meetBean.duration < 20 * 1000) {
            res = R.drawable.m_bottle_anim_160;
        }
        else {
            res = R.drawable.m_bottle_anim_180;
        }
        return res;
    }

    @Override
    public void onBuffering(int percent) {

    }

    @Override
    public void onStart() {
    }

    @Override
    public void updateProgress(long duration, long position) {

        // Truncated seconds of duration minus position, for example 30000 and 12500 show "17s".
        bottleText.setText(((duration - position) / 1000) + "s");
    }

    /**
     * Stop, pause and completion all return the image to its still state and clear playing; only
     * pause and completion restore the duration text.
     */
    @Override
    public void onStop() {
        showStopAnim();
        playing = false;
    }

    @Override
    public void onPause() {
        resetAnim();
        playing = false;
    }

    @Override
    public void onComplete() {
        resetAnim();
        playing = false;
    }

    /**
     * An error only shows a toast and writes a log entry; the image and the playing flag stay as
     * they were.
     */
    @Override
    public void setErrorCode(int errCode) {
        ToastUtils.showShortToast(R.string.handle_failure);
        FriendiumLog.error("【BottleView】 播放 onError code = " + errCode);
    }
}
