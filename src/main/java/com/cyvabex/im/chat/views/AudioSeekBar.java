/*
 * A seek bar that keeps normal dragging but also reports a tap or a hold to an AudioTouchListener,
 * and decides with its parent which of them owns the touch. dispatchTouchEvent sees each event
 * first. It records the down point and sends mostly horizontal moves, or small vertical ones, to
 * the seek bar while asking the parent not to intercept. It gives larger vertical moves up so a
 * scrolling parent can take them. The down event reaches onTouchEvent, which starts a 450 ms
 * long-press timer; moves routed to onTouchEvent count movement past touchSlop as a drag. On
 * release, dispatchTouchEvent cancels the timer and picks tap or hold from how long the press
 * lasted.
 */
package com.cyvabex.im.chat.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatSeekBar;

public class AudioSeekBar extends AppCompatSeekBar {

    /**
     * onHold can come from the long-press timer or from a release between 500 and 1999 ms after
     * down; onTap comes only from a release under 500 ms.
     */
    public interface AudioTouchListener {
        void onTap(View view);
        void onHold(View view);
    }

    /**
     * The down point is recorded by dispatchTouchEvent for routing moves. startX/startY below hold
     * the same point, recorded in onTouchEvent for the touchSlop test; both pairs are zeroed on
     * release.
     */
    private float touchDownX;
    private float touchDownY;
    private boolean touchEnabled = true;
    private AudioTouchListener touchListener;
    /**
     * Set by the timer or by a drag past touchSlop. While it is set, the release fires neither
     * onTap nor onHold.
     */
    private boolean longPressed;
    private boolean moved = false;
    private float startX;
    private float startY;
    private long downTime;
    /**
     * True from down until release; the long-press runnable checks it so onHold never fires after
     * the finger is lifted.
     */
    private boolean pressed;

    private boolean dispatchResult = false;
    private ViewGroup parentView;

    /**
     * A Handler built without a Looper argument binds to the looper of the thread that creates the
     * view; here it only delays longPressRunnable.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
        }
    };

    /**
     * Runs 450 ms after down unless it is removed on release. The pressed/longPressed check makes
     * onHold fire at most once per gesture. Setting longPressed also stops the release path from
     * firing a second callback.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (pressed && !longPressed) {
                longPressed = true;
                if (touchListener != null) {
                    touchListener.onHold(AudioSeekBar.this);
                }
            }
        }
    };


    // 垂直滑动阈值px
    private int verticalSlop = dpToPx(getContext(), 8);
    // 滑动阈值px
    private int touchSlop = dpToPx(getContext(), 4);


    public AudioSeekBar(Context context) {
        super(context);
    }

    public AudioSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Rounds to the nearest pixel: 4 dp at density 2.625 gives 10.5 + 0.5, which becomes 11.
     */
    public static int dpToPx(Context context, float dpVal) {
        float DENSITY = context.getResources().getDisplayMetrics().density;
        return (int) (dpVal * DENSITY + 0.5f);
    }

    public void setAudioTouchListener(AudioTouchListener listener) {
        touchListener = listener;
    }

    public void setParent(ViewGroup parent) {
        parentView = parent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!touchEnabled) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            {
                downTime = System.currentTimeMillis();
                startX = event.getX();
                startY = event.getY();


                // TextView ListView的滚动事件会监听ACTION_DOWN and ACTION_MOVE, 这里让ViewGroup不能拦截ACTION_MOVE事件
                getParent().requestDisallowInterceptTouchEvent(true);

                // The base seek bar starts its own press and drag handling here, and its result is
                // returned to the dispatcher.
                boolean r = super.onTouchEvent(event);

                touchEnabled = true;

                // for TAP and HOLD
                pressed = true;
                longPressed = false;
                // Each down posts a fresh timer; dispatchTouchEvent removes it on up, cancel or
                // pointer-up.
                handler.postDelayed(longPressRunnable, 450);
                return r;
            }

            case MotionEvent.ACTION_MOVE:
            {
                float x = event.getX();
                float y = event.getY();

                int xDiff = (int) Math.abs(x - startX);
                int yDiff = (int) Math.abs(y - startY);

                // Movement past touchSlop on either axis counts as a drag and suppresses the tap
                // or hold. At density 2, touchSlop is 8 px, so a 9 px slide sets longPressed.
                if (!longPressed && (xDiff > touchSlop || yDiff > touchSlop)) {
                    longPressed = true;
                }

                if (!this.moved) {
                    this.moved = true;
                }

                // Mostly vertical moves beyond verticalSlop return false and are not handled here.
                if (xDiff > yDiff) { // horizontal move
                    return super.onTouchEvent(event);

                } else if (yDiff < verticalSlop) { // vertical move
                    return super.onTouchEvent(event);

                } else {
                    return false;
                }
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                // Lets the parent intercept again once the gesture is over.
                getParent().requestDisallowInterceptTouchEvent(false);
                return super.onTouchEvent(event);
            }

            default:
            {
                return false;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            {
                touchDownX = event.getX();
                touchDownY = event.getY();
                this.moved = false;
                // The down event reaches onTouchEvent above. The disallow request it set is then
                // cleared, so the parent can still intercept until a move claims the gesture.
                boolean r = super.dispatchTouchEvent(event);
                getParent().requestDisallowInterceptTouchEvent(false);
                this.dispatchResult = r;
                return r;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            {
                touchDownX = 0;
                touchDownY = 0;
                pressed = false;

                handler.removeCallbacks(longPressRunnable);
                // Nothing fires on cancel or after longPressed is set. Otherwise a press shorter
                // than 500 ms gives onTap, 500–1999 ms gives onHold, and 2000 ms or more gives
                // nothing. For example, a release 300 ms after down, before the timer runs, gives
                // onTap.
                if (!longPressed && action != MotionEvent.ACTION_CANCEL) {
                    long delta = System.currentTimeMillis() - downTime;
                    if (delta < 500 && touchListener != null) {
                        touchListener.onTap(this);
                    }
                    else if (delta < 2000 && touchListener != null) {
                        touchListener.onHold(this);
                    }
                }
                longPressed = false;
                startX = 0;
                startY = 0;
                downTime = 0;

                // This calls the base onTouchEvent directly, so this class's own ACTION_UP case is
                // bypassed here while the seek bar still finishes its drag.
                boolean r = super.onTouchEvent(event);
                getParent().requestDisallowInterceptTouchEvent(false);
                return r;
            }

            case MotionEvent.ACTION_MOVE:
            {
                float x = event.getX();
                float y = event.getY();

                int xDiff = (int) Math.abs(x - touchDownX);
                int yDiff = (int) Math.abs(y - touchDownY);

                // Distances are measured from the down point. The seek bar keeps horizontal moves
                // and vertical moves up to verticalSlop, and blocks parent interception for them;
                // anything steeper returns false and lets the parent intercept.
                if (xDiff > yDiff) { // horizontal move
                    if (!this.moved && xDiff < 1) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                        return false;
                    }
                    boolean r = super.dispatchTouchEvent(event);
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return r;
                }
                else if (yDiff <= verticalSlop) { // vertical move
                    boolean r = super.dispatchTouchEvent(event);
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return r;
                }
                else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            }

            // Other actions, such as a second finger going down, are not dispatched and report
            // unhandled.
            default:
            {
                return false;
            }
        }
    }
}
