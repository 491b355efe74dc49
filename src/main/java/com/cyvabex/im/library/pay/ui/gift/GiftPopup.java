/*
 * Shows a small floating card for one gift, centred over a tapped anchor view, with the cover
 * image, localized name and formatted price, coloured for night or day theme. Tapping the card
 * asks the owning picker to send the shown gift, and touch events drive a press-down and a release
 * animation on the card. The picker is held only through a weak reference. A single check 200 ms
 * after show dismisses the card if the picker is no longer visible.
 */
package com.cyvabex.im.library.pay.ui.gift;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.pay.ui.gift.bean.Gift;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ThemeUtils;

import java.lang.ref.WeakReference;

public class GiftPopup implements View.OnClickListener, View.OnTouchListener {
    private Context context;
    private MLDraweeView giftImage;
    private TextView nameView;
    private TextView diamondView;
    private ImageView sendView;
    private View background;

    private WeakReference<GiftPickerView> pickerRef;
    private PopupWindow popup;
    private Gift gift;

    private View rootView;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    private boolean pressed = false;
    /**
     * True while the press-down animation runs. This lets a release during that animation wait for
     * its end before playing the release animation.
     */
    private boolean animatingDown = false;

    public GiftPopup(Context context, GiftPickerView view) {
        this.context = context;
        // A weak reference, so the popup does not keep the picker view alive.
        this.pickerRef = new WeakReference<>(view);

        View v = LayoutInflater.from(this.context).inflate(R.layout.gift_pop_layout, null, false);
        giftImage = v.findViewById(R.id.gift_pop_img);
        nameView = v.findViewById(R.id.gift_pop_name);
        diamondView = v.findViewById(R.id.gift_pop_diamond);
        sendView = v.findViewById(R.id.gift_pop_send);
        background = v.findViewById(R.id.gift_pop_bg);
        rootView = v.findViewById(R.id.gift_pop_root);
        rootView.setOnClickListener(this);
        rootView.setOnTouchListener(this);

        // Fixed 92x120 dp size. show uses these dimensions to centre the card over the anchor.
        popup = new PopupWindow(v, DisplayUtils.dpToPxDefault(92.0f), DisplayUtils.dpToPxDefault(120.0f));
        popup.setAnimationStyle(R.style.gift_pop_animation);

        // 适配白色、黑色主题
        if (ThemeUtils.isNightMode()) {
            background.setBackgroundResource(R.drawable.gift_pop_bg_black);

            nameView.setTextColor(context.getResources().getColor(R.color.white));
            diamondView.setTextColor(context.getResources().getColor(R.color.white_60_transparent));
        }
        else {
            background.setBackgroundResource(R.drawable.gift_pop_bg_white);

            nameView.setTextColor(context.getResources().getColor(R.color.color_212121));
            diamondView.setTextColor(context.getResources().getColor(R.color.black_60_transparent));
        }
    }

    public void show(Gift gift, View anchorView) {
        if (gift == null) {
            return;
        }

        // The same PopupWindow is reused for every gift, so any card already showing is closed
        // before being rebound.
        dismiss();
        this.gift = gift;

        FrescoUtils.loadUrl(gift.getCoverUrl(), giftImage);
        nameView.setText(gift.getLocalizedName());
        diamondView.setText(StringUtils.formatNumber(gift.getPrice()));

        int[] positions = new int[2];
        anchorView.getLocationOnScreen(positions);
        // Half the size difference centres the card. Example: a 92 dp card over a 60 dp anchor
        // gives offsetX = 16 dp, so the card starts 16 dp left of the anchor.
        int offsetX = (popup.getWidth() - anchorView.getWidth()) / 2;
        int offsetY = (popup.getHeight() - anchorView.getHeight()) / 2;

        int x = positions[0] - offsetX;
        // The card is also raised 16 dp above its centred position.
        int y = positions[1] - offsetY - DisplayUtils.dpToPxDefault(16.0f);

        popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);

        // 选择器不可见时自动消失
        scheduleAutoDismiss();
    }

    public void dismiss() {
        // Any exception from dismissing is printed and swallowed, so show can always call this
        // first.
        try {
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleAutoDismiss() {
        // One-shot check only: if the picker is hidden later than 200 ms after show, the card
        // stays until dismissed elsewhere.
        AppEnv.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // get() is called again in each part of the condition because the weak reference
                // may clear between calls.
                if (pickerRef != null && pickerRef.get() != null
                        && pickerRef.get().getVisibility() != View.VISIBLE) {
                    dismiss();
                }
            }
        }, 200);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.gift_pop_root) {
            // Does nothing if the picker has been collected or no gift was shown yet.
            if (pickerRef != null && pickerRef.get() != null && gift != null) {
                pickerRef.get().sendGift(gift);
            }
        }
    }

    /**
     * 禮品彈框點擊按下動畫
     */
    private void playPressDown() {
        // 利用animation播放按下动画
        Animation clickDown = AnimationUtils.loadAnimation(context, R.anim.gift_pop_click_down);
        // Releasing before the press-down animation ends defers the release animation to this
        // callback.
        clickDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animatingDown = false;
                // If the finger was lifted while the animation ran, play the release animation
                // now.
                if (!pressed) {
                    // 动画未结束就已经松开，立即触发放开动画
                    playPressUp();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        rootView.startAnimation(clickDown);
    }

    /**
     * 放开动画
     */
    private void playPressUp() {
        Animation clickUp = AnimationUtils.loadAnimation(context, R.anim.gift_pop_click_up);
        rootView.startAnimation(clickUp);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The animation starts before the flags are set, but its end callback runs later
                // on the main thread, so the flags are already true by then.
                playPressDown();
                pressed = true;
                animatingDown = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                pressed = false;
                // If press-down has already finished, nothing else will trigger the release
                // animation, so it is started here.
                if (!animatingDown) {
                    playPressUp();
                }
            // UP and CANCEL fall through to here, which only breaks.
            default:
                break;
        }
        // Returning false leaves the event to the view, so the click still reaches onClick.
        return false;
    }
}
