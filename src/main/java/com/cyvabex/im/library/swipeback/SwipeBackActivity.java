/*
 * A base activity that routes touches through a SwipeBackHelper built on first touch. A drag from
 * the left edge slides this screen away over the previously created activity, then finishes it
 * with a fade.
 */
package com.cyvabex.im.library.swipeback;

import android.app.Activity;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

public class SwipeBackActivity extends AppCompatActivity implements SwipeBackHelper.SwipeEnabledCheck {
    private SwipeBackHelper swipeHelper;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isSwipeBackEnabled()) {
            return super.dispatchTouchEvent(ev);
        }
        if (swipeHelper == null) {
            swipeHelper = new SwipeBackHelper(this, new DefaultActivityProvider());
            swipeHelper.setOnFinishListener(new SwipeBackHelper.OnFinishListener() {
                @Override
                public void onFinish() {
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
        }
        boolean handled = swipeHelper.onTouchEvent(ev);
        // When the helper consumes the event, the short-circuit means the content never receives
        // it; otherwise normal dispatch runs.
        return handled || super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        if (swipeHelper != null) {
            swipeHelper.cancelAnimation();
        }
        super.finish();
    }

    public boolean isSwipeBackEnabled() {
        return true;
    }

    /**
     * SwipeHelper.attach calls this when this activity is the one to be revealed, and false there
     * blocks swiping back onto it. isSwipeBackEnabled, by contrast, gates this activity's own
     * gesture.
     */
    @Override
    public boolean isSwipeEnabled() {
        return true;
    }

    private static class DefaultActivityProvider implements ActivityProvider {
        @Override
        public Activity getActivity() {
            return ActivityStack.getPreviousActivity();
        }
    }
}
