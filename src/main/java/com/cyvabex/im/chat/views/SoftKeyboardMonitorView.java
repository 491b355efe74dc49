/*
 * Measures the soft keyboard by adding a transparent window through `WindowManager`, 1px wide and
 * full height, and reading its height changes in `onSizeChanged`. `show` adds the window only
 * while no keyboard height above 100 is known; `hide` and `dismiss` remove it. The measured height
 * and the tallest window height seen are static, so every instance shares them, and the keyboard
 * height is also stored through `PreferenceUtils` so later instances start with it. Each height
 * change is reported to the listener as a shown flag plus a height.
 */
package com.cyvabex.im.chat.views;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.cyvabex.im.R;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.PreferenceUtils;

/**
 * 监听键盘高度变化
 */
public class SoftKeyboardMonitorView extends View {

    private WindowManager windowManager;
    private WindowManager.LayoutParams lp;
    /**
     * Tracks whether the window is added, so a removal is only tried when it is.
     */
    private boolean attached = false;
    private SoftKeyboardListener softKeyboardListener;
    private boolean careHeightChange = true;
    // 低于判断键盘打开标准值丢弃
    private static int minKeyboardHeight = AppEnv.getAppContext().getResources().getDimensionPixelSize(R.dimen.keyboard_min_height);
    private static int defaultPickerHeight = AppEnv.getAppContext().getResources().getDimensionPixelSize(R.dimen.smileypicker_default_height);
    /**
     * A value of -1 means the stored value hasn't been loaded yet; the first instance loads it
     * once.
     */
    private static int keyboardHeight = -1;
    /**
     * This is the tallest window height seen so far, taken as the height with no keyboard open.
     */
    private static int maxHeight = 0;

    public SoftKeyboardMonitorView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        lp = new WindowManager.LayoutParams();
        lp.width = 1;
        lp.x = 0;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // These flags keep the monitor window from taking touches or focus from the app's own
        // windows.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        lp.format = PixelFormat.TRANSPARENT;
        lp.gravity = Gravity.LEFT | Gravity.TOP;

        if (keyboardHeight == -1) {
            keyboardHeight = PreferenceUtils.getMainInt("pref_s_key_keboard_height", 0);
        }
    }

    public void setIsCareSoftKeyboardHeightChange(boolean care) {
        careHeightChange = care;
    }

    private void removeView() {
        if (!attached) {
            return;
        }
        // Failures are swallowed; if removal throws, `attached` stays true.
        try {
            windowManager.removeViewImmediate(this);
            attached = false;
        } catch (Exception e){
            ;
        }
    }

    public void show() {
        removeView();
        // 已记录键盘高度时不再添加监听窗口
        if (keyboardHeight > 100) {
            return;
        }
        windowManager.addView(this, lp);
        attached = true;
    }

    public void hide() {
        removeView();
    }

    public void dismiss() {
        removeView();
    }

    public void setSoftKeyboardChangeListener(SoftKeyboardListener listener) {
        this.softKeyboardListener = listener;
    }

    public int getSoftKeyboardHeight() {
        // Heights below the configured minimum count as unknown and are reported as 0.
        if (keyboardHeight < minKeyboardHeight) {
            return 0;
        }
        return keyboardHeight;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        maxHeight = Math.max(maxHeight, Math.max(h, oldh));
        // An `oldh` of 0 is the first layout, which has no earlier height to compare.
        if (careHeightChange &&  oldh > 0) {
            int diff = Math.abs(h - oldh);
            boolean isSpecial = false;
            if (h < oldh) {
                // 键盘打开
                if (softKeyboardListener != null) {
                    // 变化小于已记录的键盘高度时，按相对最大高度计算，且不保存
                    if (diff < keyboardHeight) {
                        softKeyboardListener.onKeyboardHeightChanged(true, Math.abs(maxHeight - h));
                        isSpecial = true;
                    } else if (diff > minKeyboardHeight) {
                        softKeyboardListener.onKeyboardHeightChanged(true, diff);
                    }
                }
            } else if(h > oldh){
                // 键盘关闭
                if (softKeyboardListener != null) {
                    // When the window grows but still falls short of the tallest height, something
                    // still covers it. A gap larger than the minimum is reported as shown with
                    // that gap; otherwise it is reported as hidden.
                    if (h != maxHeight) {
                        int gap = Math.abs(maxHeight - h);
                        if (gap > minKeyboardHeight) {
                            softKeyboardListener.onKeyboardHeightChanged(true, gap);
                        } else {
                            softKeyboardListener.onKeyboardHeightChanged(false, 0);
                        }

                    } else {
                        softKeyboardListener.onKeyboardHeightChanged(false, diff);
                    }
                }
            }

            // A new diff is saved only when it is above the minimum, differs from the stored
            // value, and didn't come from the relative case above. Closings count too, since the
            // diff is the same size.
            if (diff > minKeyboardHeight && diff != keyboardHeight && !isSpecial) {
                keyboardHeight = diff;
                PreferenceUtils.setMainInt("pref_s_key_keboard_height", keyboardHeight);
            }
        }
    }


    public interface SoftKeyboardListener {
        void onKeyboardHeightChanged(boolean isShow, int height);
        boolean isCareHeightChange();
    }
}
