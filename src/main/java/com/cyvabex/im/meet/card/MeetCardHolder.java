/*
 * Binds one meet card in a list (avatar, name, gender and constellation badge, a background colour
 * that cycles with position, a like button and a chat icon) and runs the card's press-and-hold
 * playback. A hold calls startBubbleCloud, which waits 400 ms and then spins the avatar, runs the
 * ripple and both waves, and plays the card's opus audio. playAudio downloads that audio through
 * the cache manager when it is missing and preloads the audio of the two neighbouring cards;
 * stopBubbleAnimation pauses or fully stops all of it. The adapter's expandedIds collection of
 * positions is the shared state that marks a card as active, and it gates the delayed start,
 * playback when a download completes, and stopping on detach. AudioPlayer.instance is one player
 * used by every card, so pausing or stopping it here affects whatever it is playing. The profile,
 * chat and like actions first require the user's own meet profile and otherwise open the
 * profile-creation screen.
 */
package com.cyvabex.im.meet.card;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseViewHolder;
import com.cyvabex.im.base.views.LikeButton.LikeButton;
import com.cyvabex.im.base.views.LikeButton.LikeListener;
import com.cyvabex.im.chat.util.ChatUtil;
import com.cyvabex.im.chat.views.RoundProgressBar;
import com.cyvabex.im.library.download.DownloadListener2;
import com.cyvabex.im.library.download.DownloadTask;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.activity.MeetChatActivity;
import com.cyvabex.im.meet.adapter.MeetListAdapter;
import com.cyvabex.im.meet.bean.MeetBean;
import com.cyvabex.im.meet.bottle2.AudioPlayer;
import com.cyvabex.im.meet.bottle2.AudioPlayer.MeetPlayer;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.meet.user.buddy.MUserPbHelper;
import com.cyvabex.im.meet.user.cache.MeetUserManager;
import com.cyvabex.im.meet.user.ui.MMyInfoActivity;
import com.cyvabex.im.meet.user.ui.MUserCreateActivity;
import com.cyvabex.im.meet.view.RippleView;
import com.cyvabex.im.meet.view.WaveViewByBezier;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.DrawableUtils;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.StringUtils;

import java.io.File;
import java.util.Locale;

public class MeetCardHolder extends BaseViewHolder<MeetBean> {
    /**
     * Shared by every holder and computed only once, by the first holder built while it is still
     * 0; later holders reuse that value even if their viewHeight differs.
     */
    public static float waveScale;

    private ImageView audioIcon, moreDotImg, msgImg;
    private LikeButton likeButton;
    private View topLine, colorBg;
    public View overlayView, gradientView;
    public RippleView rippleView;
    private RoundProgressBar progressBar;
    private MLDraweeView avatarView;//用户的头像image
    private TextView descText, sexCollText, likeTipText; //用户名，性别星座，喜欢提示
    public WaveViewByBezier waveView, waveView2; //丝滑波浪2个

    /**
     * holding is true from the start of a hold until stopBubbleAnimation; stopped is set there so
     * the delayed start in startBubbleCloud can see that the hold already ended.
     */
    private boolean holding, stopped; //正在按住
    private ObjectAnimator tipShakeAnimator;
    /**
     * Kept across calls so a paused spin can be resumed at the same angle instead of starting
     * again from 0.
     */
    private ValueAnimator rotateAnimator;

    private MeetListAdapter cardAdapter;
    /**
     * Used only to compute waveScale.
     */
    private int viewHeight; //父布局的高度
    /**
     * Held so the OK handler of the first-chat notice can dismiss it.
     */
    private AlertDialog limitDialog;

    public MeetCardHolder(Context context, View itemView, MeetListAdapter adapter, int viewHeight) {
        super(context, itemView, false);

        this.cardAdapter = adapter;
        this.viewHeight = viewHeight;
        initViews();
    }

    @Override
    public void initViews() {
        rippleView = itemView.findViewById(R.id.rippleView);
        likeButton = itemView.findViewById(R.id.favorites_img);
        msgImg = itemView.findViewById(R.id.msg_img);
        overlayView = itemView.findViewById(R.id.overlay);
        gradientView = itemView.findViewById(R.id.gradient_view);
        progressBar = itemView.findViewById(R.id.roundProgress);
        progressBar.setClickable(true);

        avatarView = itemView.findViewById(R.id.user_icon);
        descText = itemView.findViewById(R.id.desc_txt);
        sexCollText = itemView.findViewById(R.id.sex_coll_txt);
        likeTipText = itemView.findViewById(R.id.like_tip_text);
        moreDotImg = itemView.findViewById(R.id.more_dot_img);
        topLine = itemView.findViewById(R.id.top_line);
        colorBg = itemView.findViewById(R.id.color_bg);
        audioIcon = itemView.findViewById(R.id.audio_icon);

        waveView = itemView.findViewById(R.id.wave_bezier);
        waveView2 = itemView.findViewById(R.id.wave_bezier1);
        // Scale = (viewHeight − sin_wave_height + 50dp) / 146dp, all in pixels. For example,
        // viewHeight 1600 and a wave height of 300 at density 3, where 50dp = 150 and 146dp = 438,
        // give 1450 / 438 ≈ 3.31.
        if (waveScale == 0) {
            waveScale = (viewHeight - context.getResources().getDimensionPixelOffset(R.dimen.sin_wave_height) + DisplayUtils.dpToPxDefault(50)) / DisplayUtils.dpToPxFloat(AppEnv.getAppContext(), 146);
        }
        // The ripple is started once here with the shared scale; each later hold only resumes it
        // or stops it.
        rippleView.startRipple(waveScale);
    }

    @Override
    public void bindData(final MeetBean bean, int position) {
        setData(bean, position);//绑定数据
        // Without an avatar URL a local placeholder is chosen: gender 1 gets the male image and
        // any other value gets the female one.
        if (!TextUtils.isEmpty(bean.avatar)) {
            FrescoUtils.loadUrl(bean.avatar, avatarView);
        } else {
            if (bean.gender == 1) {
                avatarView.setImageResource(R.drawable.m_avatar_male);
            } else {
                avatarView.setImageResource(R.drawable.m_avatar_female);
            }
        }

        StickerTextHelper.setStickerText(descText, StringUtils.emptyIfNull(bean.username));
        // constellation runs from 1 to 12 and maps to index 0 to 11 of constellationNames; any
        // other value leaves the text unchanged.
        if (bean.constellation > 0 && bean.constellation <= 12) {
            sexCollText.setText("• " + context.getResources().getString(ChatUtil.constellationNames[bean.constellation - 1]));
        }
        Drawable sexDrawable;
        // Gender 1 gets the blue badge and icon; every other value, 0 included, gets the pink
        // ones.
        if (bean.gender == 1) {     // 男
            sexCollText.setBackgroundResource(R.drawable.meet_sex_mancolp_bg);
            sexDrawable = DrawableUtils.getDrawable(R.drawable.meet_man);
            sexCollText.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.color_blue));
        } else {   // 女  1：男 2：女
            sexCollText.setBackgroundResource(R.drawable.meet_sex_colp_bg);
            sexDrawable = DrawableUtils.getDrawable(R.drawable.meet_woman);
            sexCollText.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.color_pink));
        }

        // 背景色
        switch (getAdapterPosition() % 6) {
            // The background cycles through six drawables by adapter position, so position 7 gives
            // 7 % 6 = 1, green. A negative position gives a negative remainder, falls to default
            // and keeps the existing background.
            case 0:
                colorBg.setBackgroundResource(R.drawable.meet_card_purple_bg);
                break;
            case 1:
                colorBg.setBackgroundResource(R.drawable.meet_card_green_bg);
                break;
            case 2:
                colorBg.setBackgroundResource(R.drawable.meet_card_blue_bg);
                break;
            case 3:
                colorBg.setBackgroundResource(R.drawable.meet_card_pink_bg);
                break;
            case 4:
                colorBg.setBackgroundResource(R.drawable.meet_card_pinkyellow_bg);
                break;
            case 5:
                colorBg.setBackgroundResource(R.drawable.meet_card_yellow_bg);
                break;
            default:
                break;
        }

        // setCompoundDrawables draws a drawable only with bounds already set, so they are taken
        // from its minimum size.
        sexDrawable.setBounds(0, 0, sexDrawable.getMinimumWidth(), sexDrawable.getMinimumHeight());
        sexCollText.setCompoundDrawables(sexDrawable, null, null, null);
        // The chat icon shows only for liked cards; INVISIBLE rather than GONE keeps its layout
        // space.
        if (bean.liked == 1) {
            msgImg.setVisibility(View.VISIBLE);
        } else {
            msgImg.setVisibility(View.INVISIBLE);
        }
        // Reset because the same bar shows both download percent and playback position, and a
        // recycled holder may still show the last card's value.
        progressBar.setProgress(0);
        likeButton.setLiked(bean.liked == 1);
        // A new listener is set on every bind so that it captures the bean bound now.
        likeButton.setOnLikeListener(new LikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                // Without the user's own profile the like is refused: the creation screen opens
                // and the button is set back to unliked.
                if(!MeetUserManager.getInstance().hasSelfBuddy()){//没创建资料  跳转到创建页面
                    MUserCreateActivity.start((Activity) context,true);
                    likeButton.setLiked(false);
                    return;
                }
                likeButton.setLiked(true);
                showLikeTip(false);
                // Event type 1 is sent for a like and 2 for an unlike, with the current user's id
                // first and the card's user and bottle as the target.
                if (cardAdapter != null) {
                    // 是我 is liked meet的  userId = myUid
                    cardAdapter.dispatchMeetEvent(AccountManager3.getInstance().getUuid(), bean.userId, bean.bottleId, 1);
                    animateLikeIcon(true);
                }

            }

            @Override
            public void unLiked(LikeButton likeButton) {
                if(!MeetUserManager.getInstance().hasSelfBuddy()){
                    MUserCreateActivity.start((Activity) context,true);
                    return;
                }
                likeButton.setLiked(false);
                if (cardAdapter != null) {
                    // 是我 is liked meet的  userId = myUid
                    cardAdapter.dispatchMeetEvent(AccountManager3.getInstance().getUuid(), bean.userId, bean.bottleId, 2);
                    animateLikeIcon(false);
                }
            }

        });
        // Clears any angle left from a previous card, since stopping the spin leaves the avatar
        // where it was.
        avatarView.setRotation(0);
        audioIcon.setImageResource(R.drawable.meet_audio_play);
        // Every tappable view shares one listener that branches on the view id.
        moreDotImg.setOnClickListener(clickListener);
        msgImg.setOnClickListener(clickListener);
        audioIcon.setOnClickListener(clickListener);
        avatarView.setOnClickListener(clickListener);
        progressBar.setOnClickListener(clickListener);
        sexCollText.setOnClickListener(clickListener);
        descText.setOnClickListener(clickListener);
    }

    /**
     * Every branch needs a bound bean, so a click that arrives while data is null does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (data == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.audio_icon:
                case R.id.roundProgress:
                    // Audio is cached as md5 + ".opus" in meetAudioDir; playAudio and preloadAudio
                    // build the same path, so all three must agree.
                    String path = StoragePaths.meetAudioDir + data.md5 + ".opus";
                    File audioFile = new File(path);
                    // A tap only toggles audio that is already on disk. If the shared player is
                    // playing, a partial stop pauses it; otherwise playback starts and the hold
                    // animations resume. Without the file nothing happens.
                    if (audioFile.exists())
                        if (AudioPlayer.instance.isPlaying()) {
                            stopBubbleAnimation(false, false);
                        } else {
                            AudioPlayer.instance.play(audioFile, audioListener, audioIcon, tag);
                            resumeBubbleCloud();
                        }
                    break;

                case R.id.desc_txt:
                case R.id.sex_coll_txt:
                case R.id.user_icon:
                    //判断如果没有创建资料  跳转到创建页面
                    if(!MeetUserManager.getInstance().hasSelfBuddy()){
                        MUserCreateActivity.start((Activity) context,true);
                       return;
                    }
                    MMyInfoActivity.start((Activity) context, data.userId);
                    break;

                case R.id.msg_img:   // 聊天
                    if(!MeetUserManager.getInstance().hasSelfBuddy()){//没创建资料  跳转到创建页面
                        MUserCreateActivity.start((Activity) context,true);
                        return;
                    }
                    // The limit notice shows only on the very first chat tap, because the flag is
                    // written before the dialog appears; closing the dialog any way other than OK
                    // skips the chat, and the notice never returns.
                    if(PreferenceUtils.getMainInt("meet_msg_clicked",0)==0){
                        PreferenceUtils.setMainInt("meet_msg_clicked",1);

                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // The message is filled with sendMode as the daily limit, or with 10 when
                        // sendMode is 0 or negative.
                        builder.setMessage(String.format(Locale.US, AppEnv.getAppContext().getResources().getString(R.string.private_message_limit_in_a_day),
                                MeetChatManager.getInstance().sendMode <= 0 ? 10 : MeetChatManager.getInstance().sendMode));
                        builder.setPositiveButton(R.string.ok_btn_haode, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (limitDialog != null) {
                                    limitDialog.dismiss();
                                     openChat();
                                }
                            }
                        });
                        limitDialog = builder.create();
                        limitDialog.show();
                    }else {
                        openChat();
                    }

                    break;

                case R.id.more_dot_img:
                    if (cardAdapter != null) {
                        int pos = getAdapterPosition();
                        // The card menu is dispatched only when getExtraHeight() equals this
                        // card's position; otherwise the tap is ignored.
                        if (cardAdapter.getExtraHeight() == pos)
                            cardAdapter.dispatchCardClick(topLine, data.userId, data.bottleId);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Makes sure the cache holds a buddy for the card's user before the chat opens. When none
     * exists, one is built from the bean's id, name and gender, marked checked and stored.
     */
    public void openChat(){
        // 本地没有这个 id，再创建一个
        if (data == null) return;

        MUserBuddy buddy = MeetUserManager.getInstance().getBuddy(data.userId);
        if (buddy == null) {
            buddy = new MUserBuddy();
            buddy.setUid(data.userId);
            buddy.setNickname(data.username);
            buddy.setGender(data.gender);
            buddy.setChecked(true);
            MeetUserManager.getInstance().putBuddy(data.userId, buddy);
        }
        MeetChatActivity.start(context, 0, data.userId, data);
    }

    /**
     * Called when a hold starts. The card is marked held and expanded at once, but the effects and
     * audio start only after 400 ms and only if the hold still stands then.
     */
    public void startBubbleCloud() {
        FriendiumLog.debug("---onHold startBubbleCloud adapterPos = " + getAdapterPosition());
        holding = true;
        stopped = false;
        if (data!=null){
            likeButton.setLiked(data.liked == 1);
        }
        // Adding the position is what lets the delayed run, the download callback and a detach
        // stop recognise this card as the active one.
        cardAdapter.expandedIds.add(getAdapterPosition());
        AppEnv.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Every condition is checked again after the delay: the hold is still on, no stop
                // has happened, and the position, read again now, is still in expandedIds.
                // Otherwise the card was released or moved and nothing plays.
                if (holding && !stopped && rippleView != null && data != null) {
                    int pos = getAdapterPosition();
                    if (cardAdapter.expandedIds.contains(pos)) {
                        startRotate();
                        rippleView.resume();
                        playAudio(data, progressBar, audioIcon);
                        MUserPbHelper.listenAsync(data.bottleId, data.userId);
                        waveView2.startWave();
                        waveView.startWave();
                    } else {
                        FriendiumLog.debug("---onHold 被滑走了，拦截播放 ");
                    }
                }
            }
        }, 400);
    }

    private void showLikeTip(boolean show) {
        if (!show) {
            // Cancelling also delivers onAnimationEnd, so hideLikeTip's fade runs too, on a view
            // that is already hidden.
            if (tipShakeAnimator != null && tipShakeAnimator.isRunning()) {
                tipShakeAnimator.cancel();
                likeTipText.setVisibility(View.GONE);
            }
            return;
        }
        likeTipText.setVisibility(View.VISIBLE);
        // Alpha is reset because an earlier hideLikeTip faded the view to 0.
        likeTipText.setAlpha(1f);
        // Built once per holder and restarted on later shows. One pass moves 4dp right, back, 4dp
        // left and back in 1000 ms; repeatCount 5 adds five passes, so the shake lasts 6 s before
        // the end listener fades the tip.
        if (tipShakeAnimator == null) {
            int offset = DisplayUtils.dpToPxDefault(4);
            tipShakeAnimator = ObjectAnimator.ofFloat(likeTipText, View.TRANSLATION_X, 0, offset, 0, -offset, 0);
            tipShakeAnimator.setDuration(1000);
            tipShakeAnimator.setInterpolator(new LinearInterpolator());
            tipShakeAnimator.setRepeatCount(5);
            tipShakeAnimator.setRepeatMode(ObjectAnimator.RESTART);
            tipShakeAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    hideLikeTip();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        tipShakeAnimator.start();
    }

    /**
     * Fades the tip from full to zero alpha over 240 ms and only then sets it GONE, so it leaves
     * no space in the layout.
     */
    private void hideLikeTip() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(likeTipText, View.ALPHA, 1f, 0f);
        animator.setDuration(240);
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                likeTipText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Restarts a paused hold after a tap on the audio icon, without the 400 ms delay and without
     * touching audio, which the caller starts itself. The card is marked held and expanded again.
     */
    public void resumeBubbleCloud() {
        holding = true;
        stopped = false;
        cardAdapter.expandedIds.add(getAdapterPosition());
        // pause and isPaused exist from API 19 (KITKAT). There, a paused spin continues from its
        // angle; below that level, or with no animator yet, startRotate begins a new spin from 0.
        if (rotateAnimator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (rotateAnimator.isPaused()) {
                rotateAnimator.resume();
            } else {
                startRotate();
            }
        } else {
            startRotate();
        }
        rippleView.resume();
        waveView2.startWave();
        waveView.startWave();
    }

    // liked 喜欢了消息  不喜欢了消息
    public void animateLikeIcon(final boolean liked) {
        // Scales the chat icon on both axes over 220 ms, from 0.2 to full size on a like and from
        // full to 0.2 on an unlike. The icon is made visible first so the growth can be seen, and
        // after an unlike it is hidden once the width animation's fraction reaches 1.
        msgImg.setVisibility(View.VISIBLE);
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animatorH;
        if (liked) {
            animatorH = ObjectAnimator.ofFloat(msgImg, ImageView.SCALE_Y, 0.2f, 1f);
        } else {
            animatorH = ObjectAnimator.ofFloat(msgImg, ImageView.SCALE_Y, 1f, 0.2f);
        }
        animatorH.setDuration(220);
        animatorH.setInterpolator(new LinearInterpolator());

        ObjectAnimator animatorW;
        if (liked) {
            animatorW = ObjectAnimator.ofFloat(msgImg, ImageView.SCALE_X, 0.2f, 1f);
        } else {
            animatorW = ObjectAnimator.ofFloat(msgImg, ImageView.SCALE_X, 1f, 0.2f);
        }
        animatorW.setDuration(220);
        animatorW.setInterpolator(new LinearInterpolator());
        animatorW.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation.getAnimatedFraction() == 1f && !liked) {
                    if (msgImg != null) {
                        msgImg.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        set.playTogether(animatorH, animatorW);
        set.start();
    }

    public void startRotate() {
        // A fresh animator is built only when none is running, so repeated calls don't stack
        // spins. One turn takes 8000 ms, which is 45 degrees per second, and repeats until
        // cancelled.
        if (rotateAnimator == null || !rotateAnimator.isRunning()) {
            rotateAnimator = ValueAnimator.ofInt(0, 360);
            rotateAnimator.setDuration(8000);
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    // The rotation is set in whole degrees because the animator produces ints from
                    // 0 to 360.
                    avatarView.setRotation(value);
                }
            });
            rotateAnimator.start();
        }
    }

    /**
     * Cancelling leaves the avatar at its current angle; resetRotation or the next bind sets it
     * back to 0.
     */
    public void stopRotate() {
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.cancel();
        }
    }

    // 播放音频  下载下来音频文件    下载完成后播放音频文件
    public void playAudio(MeetBean bottle, RoundProgressBar progressBar, final ImageView audioIcon) {
        // When a download for this md5 is already active, the new task is attached to it through
        // setListener, and playback starts now only if the file is present. Otherwise a missing
        // file is downloaded and an existing one is played at once.
        final String md5 = bottle.md5;
        progressBar.setTag(md5);
        DownloadListener2 downloadListener2 = new DownloadListener2() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onComplete(String filePath) {
                // On completion playback starts only if this card is still expanded and held, so
                // audio that arrives after the user let go or swiped away stays silent.
                int position = cardAdapter == null? -1 : getAdapterPosition();
                if (cardAdapter != null && cardAdapter.expandedIds.contains(position) && holding) {
                    String path = StoragePaths.meetAudioDir + md5 + ".opus";
                    File audioFile = new File(path);
                    if (audioFile.exists()) {
                        AudioPlayer.instance.play(audioFile, audioListener, audioIcon, tag);
                    }
                }
            }
            @Override
            public void onFinish() {
                // Deletes any file at the cache path, so a later tap or hold finds no file and
                // does not play it.
                String path = StoragePaths.meetAudioDir + md5 + ".opus";
                File audioFile = new File(path);
                if (audioFile.exists()) {
                    audioFile.delete();
                }
            }

        };
        DownloadTask downloadTask = createDownloadTask(progressBar, downloadListener2);
        AppEnv.getCacheManager().setListener(md5, downloadTask);//先判断是否有下载的task  有的话设置监听

        final String path = StoragePaths.meetAudioDir + md5 +".opus";
        if (!AppEnv.getCacheManager().isActive(md5)) {
            final File f = new File(path);
            if (!f.exists()) {
                AppEnv.getCacheManager().downloadFile(md5, bottle.url, path, downloadTask);
            } else {
                AudioPlayer.instance.play(f, audioListener, audioIcon, tag);
            }
        } else {
            File f = new File(path);
            if (f.exists()) {
                AudioPlayer.instance.play(f, audioListener, audioIcon, tag);
            }
        }
        // Neighbours are preloaded: position 5 of 10 preloads items 4 and 6, the first card skips
        // the previous one and the last card skips the next one.
        int pos = getAdapterPosition();
        if (pos != 0) {
            preloadAudio(cardAdapter.getItem(pos - 1));
        }
        if (pos != cardAdapter.getItemCount() -1) {
            preloadAudio(cardAdapter.getItem(pos + 1));
        }
    }

    // 预加载音频
    private void preloadAudio(MeetBean bean) {
        // Downloads a neighbour's audio into the same cache path with no progress bar and no
        // listener, so nothing plays when it finishes; a null bean or a file already on disk is
        // skipped.
        if (bean == null) return;
        final String md5 = bean.md5;
        // Any existing task for this md5 means it is already being fetched, so no preload is
        // created.
        String path = StoragePaths.meetAudioDir + md5 + ".opus";
        if (!AppEnv.getCacheManager().isActive(md5)) {
            File f = new File(path);
            if (!f.exists()) {
                AppEnv.getCacheManager().downloadFile(md5, bean.url, path, createDownloadTask(null, null));
            }
        }
    }

    /**
     * A download task that shows its percent on the progress bar and hands the events on to
     * listener (onFinish: failed).
     */
    private static DownloadTask createDownloadTask(RoundProgressBar bar, DownloadListener2 listener) {
        DownloadTask task = new DownloadTask() {
            @Override
            public void onStart() {
                if (getListener() != null) getListener().onStart();
            }

            @Override
            public void onProgress(long current, long total) {
                // Percent is current * 100 / total in long arithmetic, so current 300 of total
                // 1200 gives 25; a total of 0 or less gives 0 instead of a division by zero.
                int percent = total > 0 ? (int) (current * 100 / total) : 0;
                // This progressBar is the task's own reference, filled by setProgressBar below,
                // not the holder's field; for preloads it holds no bar.
                RoundProgressBar progressView = progressBar == null ? null : progressBar.get();
                if (progressView != null) {
                    // The maximum is set to 100 on each update because the audio listener sets the
                    // same bar's maximum to the playback duration.
                    progressView.setMax(100);
                    progressView.setProgress(percent);
                }
                if (getListener() != null) getListener().onProgress(percent);
            }

            @Override
            public void onComplete(String filePath) {
                if (getListener() != null) getListener().onComplete(filePath);
            }

            @Override
            public void onFinish() {
                if (getListener() != null) getListener().onFinish();
            }
        };
        task.setProgressBar(bar);
        task.setListener(listener);
        return task;
    }

    // 播放音频的监听
    private MeetPlayer audioListener = new MeetPlayer() {
        @Override
        public void setStatus(int status) {
            // When the player reports status 2, cards at even positions that are not yet liked
            // show the like tip.
            if (status == 2) {
                if (getAdapterPosition() % 2 == 0 && data != null && data.liked == 0) {
                    showLikeTip(true);//显示喜欢提示
                }
            }
        }

        @Override
        public void updateProgress(long duration, long position) {//音频播放时间
            // During playback the same bar shows duration as its maximum and position as its
            // progress, both cast from long to int.
            progressBar.setMax((int) duration);
            progressBar.setProgress((int) position);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void setErrorCode(int code) {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onStop() {
        }

    };

    /**
     * With isFullAnimation false the hold is paused: the spin pauses on API 19 and up, the shared
     * player pauses, the ripple gets findLeadIndex, and the waves keep running. With true,
     * rotation, waves, audio, progress and ripple all stop.
     */
    public void stopBubbleAnimation(boolean isFullAnimation, boolean isDetachWindow) {
        int adapterPos = getAdapterPosition();
        FriendiumLog.debug("---onHold stopBubbleAnimation isDetach=" + isDetachWindow + ",adapterPos=" + adapterPos);

        if (!isFullAnimation && rotateAnimator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            rotateAnimator.pause();
        } else {
            stopRotate();
        }

        if (isFullAnimation) {
            waveView2.stopWave();
            waveView.stopWave();
        }
        if (!isDetachWindow) {
            if(isFullAnimation) {
                AudioPlayer.instance.stop();
                progressBar.setProgress(0);
                rippleView.stopDelayed(0);
            } else {
                AudioPlayer.instance.pause();
                rippleView.findLeadIndex();
            }
        } else {
            // AudioPlayer.instance is shared, so on detach only a card listed in expandedIds stops
            // it; detaching an idle card leaves another card's audio playing.
            if (cardAdapter.expandedIds.contains(adapterPos)) {
                FriendiumLog.debug("---onHold isDetachWindow adapterPos=" + adapterPos);
                AudioPlayer.instance.stop();
                progressBar.setProgress(0);
                rippleView.stopDelayed(0);
            }
        }

        // Boxing the position makes a List pick remove(Object), so the value is dropped rather
        // than the element at that index.
        cardAdapter.expandedIds.remove(Integer.valueOf(adapterPos));
        // stopped lets a delayed start still pending from startBubbleCloud see that the hold is
        // over.
        holding = false;
        stopped = true;
    }

    /**
     * 设置遮罩
     */
    public void setOverlay(@ColorInt int color, float alpha) {
        // The colour goes to the overlay view, while the alpha applies to the gradient view.
        overlayView.setBackgroundColor(color);
        gradientView.setAlpha(alpha);
    }

    public void resetRotation() {
        avatarView.setRotation(0);
    }

    /**
     * Call only after a bean is bound, since data is used directly.
     */
    public void updateLiked(int liked) {
        data.liked = liked;
        likeButton.setLiked(data.liked == 1);
    }

    /**
     * Updates only when both userId and bottleId match the bound bean, and returns whether it did.
     */
    public boolean updateLikeIfMatch(long userId, long bottleId, int liked) {
        if (data != null && data.userId == userId && data.bottleId == bottleId) {
            updateLiked(liked);
            return true;
        } else return false;
    }
}
