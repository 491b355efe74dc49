/*
 * Shows one gift sender's avatar, name and repeat count, sliding in and out with animations.
 * update records which sender and gift it holds and counts repeats of the same pair, show displays
 * the count and plays the in-animation, and hide plays the out-animation and then sets GONE. The
 * leaving flag lets show wait until an out-animation has finished, and reset clears the pair so
 * the next update counts from one.
 */
package com.cyvabex.im.library.pay.ui.gift;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;

/**
 * 赠送礼物的用户信息，如头像、用户名、次数等
 */
public class GiftUserView extends RelativeLayout {

    private MLDraweeView avatar;
    private TextView nameText, subText, numText;
    private Animation inAnimation, outAnimation;

    /* 礼物数据项 */
    private long senderId;
    private long giftId;
    private int comboCount;
    private boolean animating = false;
    private boolean leaving = false;

    public GiftUserView(Context context) {
        super(context);
        init(context);
    }

    public GiftUserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GiftUserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.gift_user_layout, this);
        avatar = findViewById(R.id.gift_user_avatar);
        nameText = findViewById(R.id.gift_user_name);
        subText = findViewById(R.id.gift_user_sub);
        numText = findViewById(R.id.gift_user_num);

        // The count text uses the typeface supplied by RewardLayout.getGifTypeface.
        numText.setTypeface(RewardLayout.getGifTypeface());
    }

    /**
     * A repeat of the stored sender and gift adds one to comboCount; any other pair replaces the
     * stored ids and restarts at 1. For example, two updates for the same pair give 2, and show
     * then displays "x2".
     */
    public void update(String iconUrl, String name, long senderId, long giftId) {
        if (senderId == this.senderId && giftId == this.giftId) {
            this.comboCount++;
        } else {
            this.comboCount = 1;
            this.senderId = senderId;
            this.giftId = giftId;
        }

        EmojiUtils.setEmojiText(name, nameText);
        if (TextUtils.isEmpty(iconUrl)) {
            FrescoUtils.setAvatarResource(R.drawable.all_avatar_user_default, avatar);
        } else {
            FrescoUtils.loadAvatarUrl(iconUrl, avatar);
        }
    }

    public void show() {
        // While the out-animation runs, show retries every 300 ms until leaving is false. Without
        // this wait, hide's onAnimationEnd would set the view to GONE right after it slid back in.
        if (leaving) {
            // 正在离场时，等300ms后再进场
            AppEnv.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            }, 300);
            return;
        }

        // A single gift shows no count; two or more show "x" plus the count.
        if (comboCount <= 1) {
            numText.setVisibility(GONE);
        } else {
            numText.setText("x" + comboCount);
            numText.setVisibility(VISIBLE);
        }
        setVisibility(VISIBLE);

        inAnimation = AnimationUtils.loadAnimation(AppEnv.getAppContext(), R.anim.gift_right_in);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(inAnimation);
    }

    public void hide() {
        outAnimation = AnimationUtils.loadAnimation(AppEnv.getAppContext(), R.anim.gift_left_out);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                leaving = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                leaving = false;
                // Visibility changes only at the end of the animation, so the view stays on screen
                // while it slides out.
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(outAnimation);
    }

    /**
     * Clears the stored pair and count so the next update starts again at 1. It also sets the view
     * to GONE at once, with no animation.
     */
    public void reset() {
        senderId = 0;
        giftId = 0;
        comboCount = 0;
        setVisibility(GONE);
    }
}
