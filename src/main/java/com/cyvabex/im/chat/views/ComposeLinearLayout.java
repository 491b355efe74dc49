/*
 * A LinearLayout that works out whether the soft keyboard is open on every global layout pass, by
 * comparing the root view height with the visible window frame. When the hidden gap first exceeds
 * the threshold, it subtracts the status and navigation bar heights and saves the result as the
 * keyboard height in preferences. It tells the listener only if that value changed, and fades
 * sendMoreView out. When the gap falls back below the threshold, it clears the open flag and may
 * make sendMoreView opaque again. softKeyboardOpened is the shared state that lets each transition
 * fire once.
 */
package com.cyvabex.im.chat.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.DisplayUtils;

public class ComposeLinearLayout extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener
{
    public boolean softKeyboardOpened = false;
    /**
     * Both constructors replace these defaults with 200 dp and 24 dp converted to pixels.
     */
    private int keyboardThresholdPx = 200;
    private int minStatusBarPx = 50;
    private View sendMoreView;
    private SoftKeyboardMonitorView.SoftKeyboardListener keyboardListener;

    /**
     * rootBottom is cached on the first layout pass that sees a positive root bottom; navigation
     * bar detection happens only then.
     */
    private int rootBottom;
    private boolean hasNavigationBar = false;

    public ComposeLinearLayout(Context context)
    {
        super(context);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        keyboardThresholdPx = DisplayUtils.dpToPxDefault(200);
        minStatusBarPx = DisplayUtils.dpToPxDefault(24);
    }

    public ComposeLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        keyboardThresholdPx = DisplayUtils.dpToPxDefault(200);
        minStatusBarPx = DisplayUtils.dpToPxDefault(24);
    }

    public void setSendMoreTimes(View view) {
        this.sendMoreView = view;
    }

    public void setSoftKeyboardChangeListener(SoftKeyboardMonitorView.SoftKeyboardListener listener) {
        keyboardListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onGlobalLayout() {
        Rect m = new Rect();
        this.getWindowVisibleDisplayFrame(m);

        if (rootBottom == 0) {
            rootBottom = getRootView().getBottom();
            if (rootBottom > 0) {
                // A gap of more than 10 px between the root bottom and the visible frame bottom is
                // taken as a navigation bar. It is measured once, so if the keyboard is already
                // open at that moment, the gap includes the keyboard and hasNavigationBar becomes
                // true.
                hasNavigationBar = Math.abs(rootBottom - m.bottom) > 10;
            }
        }
        int visibleHeight = m.bottom - m.top;
        int rootHeight = getRootView().getHeight();
        // The difference covers everything not visible: status bar, navigation bar and keyboard. A
        // gap exactly equal to the threshold changes nothing in either direction.
        int heightDiff = rootHeight - visibleHeight;

        if (!softKeyboardOpened && heightDiff > keyboardThresholdPx) {
            // Example: root 2400 and visible 1300 give a gap of 1100. With a status bar of 96
            // (larger than 24 dp, which is 72 at density 3) and a navigation bar of 126, the saved
            // keyboard height is 878.
            heightDiff = heightDiff - Math.max(minStatusBarPx, getStatusHeight()) - (hasNavigationBar ? getNavigationBarHeight() : 0);

            // 高度未变化时不重复保存和通知
            int sSoftKeyboardHeight = PreferenceUtils.getMainInt("pref_s_key_keboard_height", 0);
            FriendiumLog.warn("ComposeLinearLayout heightDiff=" + heightDiff + ",sSoftKeyboardHeight=" + sSoftKeyboardHeight);

            // The height is kept under a shared preference key, so any reader of that key sees the
            // latest value. The listener is called with open=true only when the value changed.
            if (heightDiff != sSoftKeyboardHeight) {
                PreferenceUtils.setMainInt("pref_s_key_keboard_height", heightDiff);
                if (keyboardListener != null) {
                    keyboardListener.onKeyboardHeightChanged(true, heightDiff);
                }
            }
            // The flag is set even when the height was unchanged, so this branch is not entered
            // again until the keyboard closes.
            softKeyboardOpened = true;
            if (sendMoreView != null && sendMoreView.getVisibility() == VISIBLE) {
                sendMoreView.setAlpha(0);
            }

        }
        else if (softKeyboardOpened && heightDiff < keyboardThresholdPx) {
            // Closing does not notify the listener. sendMoreView becomes opaque again only if a
            // listener is set and its isCareHeightChange() returns true.
            softKeyboardOpened = false;
            if (sendMoreView != null && sendMoreView.getVisibility() == VISIBLE) {
                if (keyboardListener != null && keyboardListener.isCareHeightChange()) {
                    sendMoreView.setAlpha(1);
                }
            }
        }
    }

    public boolean isSoftKeyboardOpened()
    {
        return softKeyboardOpened;
    }

    /**
     * Changing the flag by hand decides which branch the next layout pass can take.
     */
    public void setSoftKeyboardOpened(boolean opended){
        softKeyboardOpened = opended;
    }


    /**
     * Reads the platform's status_bar_height dimension and returns 0 if it is not found;
     * onGlobalLayout then falls back to minStatusBarPx through Math.max.
     */
    public int getStatusHeight(){
        int statusHeight = 0;
        Resources res = getResources();
        int resourseId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourseId > 0)
            statusHeight = res.getDimensionPixelSize(resourseId);
        FriendiumLog.warn("ComposeLinearLayout getStatus()=" + statusHeight);
        return statusHeight;
    }

    /**
     * Same lookup for the navigation bar, but through the application context's resources. It
     * returns 0 if missing and is only subtracted when hasNavigationBar is true.
     */
    public int getNavigationBarHeight(){
        int navigationBarHeight = 0;
        Resources res = AppEnv.getAppContext().getResources();
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            navigationBarHeight = res.getDimensionPixelSize(resourceId);
        }
        FriendiumLog.warn("ComposeLinearLayout getNavigationBarHeight()=" + navigationBarHeight);
        return navigationBarHeight;
    }



}
