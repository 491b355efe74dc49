/*
 * Adds a full-screen WindowView to the host activity's window manager and tracks whether it is
 * shown. showPopup reuses one view and one set of layout parameters, and removes the view before
 * adding it again. It then runs the view's show animation on a later turn of the message loop.
 * Removal is driven by the view, which calls onDismissed; that method may wait the given delay
 * before removing and dropping the view. dismissPopup only asks the view to dismiss and clears the
 * showing flag.
 */
package com.cyvabex.im.chat.views;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DisplayUtils;

/**
 * 秘密模式弹出浮窗 控制类
 */
public class PopupWindowController implements WindowView.DismissListener {

    private WindowManager windowManager;
    private boolean showing;
    private WindowManager.LayoutParams layoutParams;
    private WindowView popView;
    private Activity hostActivity;


    public void showPopup(final Activity hostActivity, View.OnClickListener listener, boolean secretMode, boolean isHiddenTip, boolean switched) {
        // The window manager comes from the first host and is then kept, so later calls with
        // another activity still add to that first manager.
        if (windowManager == null) {
            windowManager = hostActivity.getWindowManager();
        }

        if (popView == null) {
            popView = new WindowView(hostActivity);
        } else {
            // The view is removed first because the window manager rejects adding a view that is
            // already attached; a removal failure is printed and ignored.
            try {
                windowManager.removeView(popView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.hostActivity = hostActivity;

        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams();

            // An application window over the host, full screen and not focusable, so key input
            // stays with the activity.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            layoutParams.format = PixelFormat.TRANSPARENT;
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;

        }

        layoutParams.x = 0;
        // With bottom gravity, y is an offset up from the bottom edge, here 25 dp.
        layoutParams.y = DisplayUtils.dpToPxDefault(25);

        popView.setPopHeight(secretMode);

        try {
            windowManager.addView(popView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        popView.setDismissListener(this);
        popView.setMenu(listener, isHiddenTip, switched);

        // Showing is posted so it runs after addView has returned; the null check covers a view
        // that onDismissed has dropped in the meantime.
        popView.post(new Runnable() {
            @Override
            public void run() {
                if (popView != null) {
                    popView.show(secretMode);
                }
            }
        });

        showing = true;
    }

    public boolean isShowing() {
        return showing;
    }

    public void dismissPopup() {
        // The flag is cleared at once, before the posted dismiss has run.
        popView.post(new Runnable() {
            @Override
            public void run() {
                if (popView != null) {
                    popView.dismiss();
                }
            }
        });
        showing = false;
    }

    public void setSecretBackground(boolean secretMode) {
        if (popView != null) {
            popView.setSecretBackground(secretMode);
        }
    }

    @Override
    public void onDismissed(int delay) {
        // Example: onDismissed(300) calls itself as onDismissed(0) after 300 ms on AppEnv's
        // handler, and only that second call removes the view.
        if (delay > 0) {
            AppEnv.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onDismissed(0);
                }
            }, delay);
            return;
        }

        if (popView != null) {
            // The view is removed only while the host is not finishing; otherwise popView stays
            // set, but showing is still cleared.
            if (hostActivity != null && !hostActivity.isFinishing()) {
                WindowManager activityWindowManager = hostActivity.getWindowManager();
                if (activityWindowManager != null) {
                    try {
                        activityWindowManager.removeView(popView);
                        // Dropping the view makes the next showPopup build a new one.
                        popView = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            showing = false;
        }
    }

}
