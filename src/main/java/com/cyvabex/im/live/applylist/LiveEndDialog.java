/*
 * Full-screen dialog that sums up a finished live session: the host's avatar and name, an optional
 * note naming who ended the live, the duration and coin totals, and a crown and avatar ring styled
 * for contract or normal hosts. initData looks up the views, so bindLiveEnd and startCountdown
 * need it to have run first. bindLiveEnd fills the views and shows the dialog, and startCountdown
 * can then close it on its own after three seconds. show and dismiss wrap the base calls to set up
 * and tear down ImmersionBar on the host activity, and dismiss also restores the theme's status
 * bar colour.
 */
package com.cyvabex.im.live.applylist;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.cyvabex.im.R;
import com.cyvabex.im.base.ScreenDialog;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.live.LiveUtils;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ThemeUtils;

public class LiveEndDialog extends ScreenDialog {
    private Activity hostActivity;

    private MLDraweeView avatarView;
    private ImageView hostTagView;
    private TextView nameText;

    private TextView timeText;
    private TextView goldText;
    private TextView durationText;

    private View tipLayout;
    private View achievementLayout;
    private TextView tipText;

    private TextView countdownText;
    /**
     * Countdown length; at one tick per second the text shows 3, 2, 1 and 0 before the dialog
     * closes.
     */
    private static final Long COUNTDOWN_MILLIS = 3000L;
    /**
     * Time left in the running countdown, lowered by 1000 on each tick.
     */
    private Long remainingMillis;

    private View avatarBgView;
    private UserCache userCache;

    public LiveEndDialog(Activity activity) {
        super(activity, true);
        hostActivity = activity;
        setFullWidthAndHeight();
    }

    @Override
    public void initViews() {
        setContentView(R.layout.dialog_live_end);
    }

    @Override
    public void initData() {
        super.initData();
        nameText = findViewById(R.id.name_txt);
        timeText = findViewById(R.id.time_txt);
        goldText = findViewById(R.id.txt_gold);
        durationText = findViewById(R.id.duration_txt);
        countdownText = findViewById(R.id.txt_time_count_down);

        avatarView = findViewById(R.id.user_icon);
        hostTagView = findViewById(R.id.img_host_tag);
        avatarBgView = findViewById(R.id.view_avatar_bg);
        achievementLayout = findViewById(R.id.layout_achievement);
        tipText = findViewById(R.id.txt_live_end_tip);
        tipLayout = findViewById(R.id.layout_tip);

        // The back button only dismisses the dialog and reports no result.
        findViewById(R.id.back_image).setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View view) {
        this.dismiss();
    }

    @Override
    public void initListeners() {
        super.initListeners();
    }


    public void bindLiveEnd(UserCache userCache, Boolean isKickedLive, String byKickUserName, long liveDuration, long gold, boolean isContract) {
        this.userCache = userCache;
        // Hidden first so that a dialog bound again without a kick does not keep an earlier tip;
        // the tip shows only when userCache is present and isKickedLive is true.
        tipLayout.setVisibility(View.GONE);
        if (userCache != null) {
            FrescoUtils.loadUrl(userCache.getAvatar(), avatarView);
            StickerTextHelper.setStickerText(nameText, StringUtils.emptyIfNull(userCache.getDisplayName()));
            if (isKickedLive) {
                tipLayout.setVisibility(View.VISIBLE);
                StickerTextHelper.setStickerText(tipText, String.format(activity.getResources().getString(R.string.someone_end_your_live), StringUtils.emptyIfNull(byKickUserName)));
            }
        }

        // A zero duration hides the whole achievement block, so the gold total is not shown
        // either.
        if (liveDuration == 0) {
            achievementLayout.setVisibility(View.GONE);
        } else {
            achievementLayout.setVisibility(View.VISIBLE);
            //reward
            timeText.setText(AppUtils.formatDuration(liveDuration, true));
            goldText.setText(LiveUtils.formatCoin(gold));
        }

        if (isContract) {
            hostTagView.setImageResource(R.drawable.live_crown_gold_contract);
            avatarBgView.setBackgroundResource(R.drawable.bg_round_host_contract);
        } else {
            hostTagView.setImageResource(R.drawable.live_crown_gold_normal);
            avatarBgView.setBackgroundResource(R.drawable.bg_round_host_normal);
        }

        show();
    }

    public void startCountdown() {
        // Trace: the text shows 3 at once; after 1 s the remaining time is 2000 and shows 2, then
        // 1000 shows 1, then 0 shows 0, hides the text and dismisses.
        remainingMillis = COUNTDOWN_MILLIS;
        countdownText.setVisibility(View.VISIBLE);
        updateCountdownText((int) (remainingMillis / 1000));
        countdownText.postDelayed(new Runnable() {
            @Override
            public void run() {
                remainingMillis -= 1000;
                updateCountdownText((int) (remainingMillis / 1000));
                if (remainingMillis <= 0) {
                    countdownText.setVisibility(View.GONE);
                    LiveEndDialog.this.dismiss();
                } else {
                    // Posts the same Runnable again, so each tick schedules the next one until the
                    // count reaches zero.
                    countdownText.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    private void updateCountdownText(int countSeconds) {
        countdownText.setText(String.format(activity.getResources().getString(R.string.how_many_secs_left), countSeconds));
    }

    @Override
    public void show() {
        super.show();
        // ImmersionBar is set up only while the host activity is not finishing; the same check
        // guards destroy in dismiss.
        if(hostActivity!=null&&!hostActivity.isFinishing()){
            ImmersionBar.with(hostActivity,this).init();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if(hostActivity!=null&&!hostActivity.isFinishing()){
            ImmersionBar.destroy(hostActivity,this);
        }
        // Window.setStatusBarColor exists only from API 21, so older devices keep the colour they
        // already had.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(activity.getResources().getColor(ThemeUtils.getStatusBarColorRes(ThemeUtils.getCurrentTheme())));
        }
    }
}
