/*
 * Turns a drag from the left edge into slide-to-finish. onTouchEvent tracks the gesture,
 * handleState steps through a numbered state machine, and the inner SwipeHelper moves the previous
 * activity's content view into a TemporaryViewGroup at the bottom of this activity's content. That
 * view shows through as this content slides right. A release past a quarter of the screen width
 * animates off screen and calls the OnFinishListener; a shorter release animates back and returns
 * the borrowed view.
 */
package com.cyvabex.im.library.swipeback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public class SwipeBackHelper {
    private final Interpolator interpolator = new DecelerateInterpolator(2.0f);
    private Activity activity;
    private boolean enabled = true;
    private boolean edgeTouched;
    private int edgeSize;
    private int touchSlop;
    private float downX;
    private float distanceX;
    private boolean dragging;
    private SwipeHelper helper;
    private boolean animating;
    private ValueAnimator animator;
    private OnFinishListener listener;

    public SwipeBackHelper(Activity activity, @NonNull ActivityProvider provider) {
        this.activity = activity;
        this.helper = new SwipeHelper(activity, provider);
        ViewConfiguration configuration = ViewConfiguration.get(this.activity);
        touchSlop = configuration.getScaledTouchSlop();
        // The edge zone is 20 dp rounded to pixels, which is 60 px at density 3. Only a down at
        // raw X from 0 to 60 starts a gesture.
        edgeSize = (int)(20 * this.activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (!enabled) {
            return false;
        }
        // While a slide animates, returning true swallows every touch, so the content cannot react
        // mid-animation.
        if (animating) {
            return true;
        }
        // ACTION_MASK strips the pointer-index bits, so secondary pointer downs and ups compare
        // equal to their constants.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getRawX();
            edgeTouched = downX >= 0 && downX <= edgeSize;
        }
        // Touches that began outside the edge, or whose attach failed, return false and reach the
        // content unchanged.
        if (!edgeTouched) {
            return false;
        }

        final int pointerIndex = ev.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The down still returns false below, so the content receives it and behaves
                // normally until a drag starts.
                handleState(1);
                break;
            case MotionEvent.ACTION_MOVE:
                float currX = ev.getRawX();
                boolean wasDragging = dragging;
                if (!dragging) {
                    // Moves shorter than the touch slop are left to the content. downX is not
                    // advanced here, so the first drag step includes the slop distance: with slop
                    // 24, a move from X 0 to 30 gives an offset of 30.
                    if (Math.abs(currX - downX) < touchSlop) {
                        break;
                    }
                    dragging = true;
                }
                if (pointerIndex == 0) {
                    float deltaX = currX - downX;
                    // downX now holds the last X, so each move adds only the change since the
                    // previous event.
                    downX = currX;
                    moveTo(distanceX + deltaX);
                    // cancel the touch for the window content once, when dragging starts
                    if (wasDragging != dragging) {
                        MotionEvent event = MotionEvent.obtain(ev);
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        // superDispatchTouchEvent sends the cancel straight to the window's view
                        // tree, bypassing the activity's dispatchTouchEvent and so this helper.
                        activity.getWindow().superDispatchTouchEvent(event);
                    }
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (dragging) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // A release with no offset, such as a tap in the edge zone, returns the borrowed
                // view at once and passes the up on to the content.
                if (distanceX == 0) {
                    dragging = false;
                    handleState(2);
                    break;
                }
                // State 2 decides between finish and back when the primary pointer lifts; later
                // pointer ups during a drag are swallowed below.
                if (dragging && pointerIndex == 0) {
                    dragging = false;
                    handleState(2);
                    return true;
                }

                // for multi-pointer action
                if (dragging) {
                    return true;
                }
                break;
            default:
                // Any other action clears the drag flag without animating.
                dragging = false;
                break;
        }
        return false;
    }

    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    /* ----------------------------------------------------
    STATE:
      1 ----- touched
      2 ----- released
      3 ----- animate back
      4 ----- animate back complete
      5 ----- animate finish
      6 ----- animate finish complete
    */
    private void handleState(int state) {
        // States come in pairs: 1 prepares on the down and 2 decides on release. 3 and 5 start the
        // back and finish animations, whose end listeners enter 4 and 6.
        switch (state) {
            case 1:
                // hide soft input
                InputMethodManager inputMethodManager = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = activity.getCurrentFocus();
                if (view != null && inputMethodManager != null) {
                    // Closes the soft keyboard before the content begins to slide.
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // When there is no previous activity to reveal, clearing edgeTouched makes the
                // rest of this gesture bypass the helper.
                if (!helper.attach()) {
                    edgeTouched = false;
                }
                break;
            case 2:
                int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                if (distanceX == 0) {
                    helper.detach(false);
                } else if (distanceX > screenWidth / 4) {
                    handleState(5);
                } else {
                    handleState(3);
                }
                break;
            case 3:
                animating = true;
                animateBack();
                break;
            case 4:
                // Resets the offset so the next gesture starts from zero, then gives the view back
                // to the previous activity.
                distanceX = 0;
                dragging = false;
                helper.detach(false);
                break;
            case 5:
                animating = true;
                animateFinish();
                break;
            case 6:
                // Passing true leaves the temporary group in this content, where it keeps painting
                // the previous view while this activity finishes.
                helper.detach(true);
                if (listener != null) {
                    listener.onFinish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clamps the offset to between 0 and the screen width: -5 becomes 0, and 1200 on a 1080 px
     * screen becomes 1080.
     */
    private void moveTo(float x) {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        distanceX = x;
        distanceX = Math.max(0, distanceX);
        distanceX = Math.min(screenWidth, distanceX);
        helper.updateOffset(distanceX, screenWidth);
    }

    private void animateBack() {
        animator = new ValueAnimator();
        animator.setInterpolator(interpolator);
        int duration = 150;
        animator.setIntValues(0, duration);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // moveTo rewrites distanceX on every frame, so each step scales the current offset
                // rather than the starting one. At value 150 the result is 0.
                float x = (duration - value) * distanceX / duration;
                moveTo(x);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeListener(this);
                // Clearing animating before state 4 lets touches reach the helper again.
                animating = false;
                handleState(4);
            }
        });
        animator.start();
    }

    private void animateFinish() {
        animator = new ValueAnimator();
        animator.setInterpolator(interpolator);
        int duration = 300;
        animator.setIntValues(0, duration);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                // Because distanceX keeps changing, each frame closes value/300 of the gap that
                // remains. With width 1080, offset 400 and value 150 the result is 740, and value
                // 300 reaches 1080.
                float x = distanceX + (screenWidth - distanceX) * value / duration;
                moveTo(x);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeListener(this);
                handleState(6);
            }
        });
        animator.start();
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.listener = listener;
    }

    public interface OnFinishListener {
        void onFinish();
    }

    public interface SwipeEnabledCheck {
        boolean isSwipeEnabled();
    }

    /**
     * Borrows the previous activity's first content child for one gesture: attach moves it into a
     * TemporaryViewGroup, updateOffset shifts both children, and detach hands it back. rootView
     * doubles as the attached flag, so updateOffset and detach do nothing after a failed attach or
     * a completed detach.
     */
    private static class SwipeHelper {
        private Activity activity;
        private ViewGroup rootView;
        private View currentChild;  // MUST BE ONLY ONE
        private View previousChild; // MUST BE ONLY ONE
        /**
         * A WeakReference, so a held gesture does not keep the previous activity reachable.
         */
        private WeakReference<Activity> activityRef;
        private ActivityProvider provider;
        private TemporaryViewGroup tempGroup;

        private SwipeHelper(Activity activity, @NonNull ActivityProvider provider) {
            this.activity = activity;
            this.provider = provider;
        }

        private boolean attach() {
            rootView = (ViewGroup) activity.findViewById(android.R.id.content);
            Activity previous = provider.getActivity();
            if (previous == null || (previous instanceof SwipeEnabledCheck
                    && !((SwipeEnabledCheck)previous).isSwipeEnabled())) {
                rootView = null;
                return false;
            }

            currentChild = rootView.getChildAt(0);
            ViewGroup previousContent = (ViewGroup) previous.findViewById(android.R.id.content);
            previousChild = previousContent.getChildAt(0);
            if (previousChild == null) {
                rootView = null;
                currentChild = null;
                return false;
            }

            activityRef = new WeakReference<>(previous);
            // A view can have only one parent, so it must leave the previous activity's content
            // before entering the temporary group.
            previousContent.removeView(previousChild);
            tempGroup = new TemporaryViewGroup(activity);
            tempGroup.attachView(rootView, previousContent, previousChild);
            // Index 0 places the group behind this activity's own content, so it shows only where
            // that content has slid away.
            rootView.addView(tempGroup, 0);
            return true;
        }

        private void detach(boolean showPrevious) {
            if (rootView == null) {
                return;
            }
            // Clears the parallax shift before the view returns to its own activity.
            previousChild.setX(0);

            ViewGroup previousContent = null;
            // If the previous activity is gone or finishing, previousContent stays null and the
            // view is only removed from the temporary group.
            if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
                previousContent = (ViewGroup) activityRef.get().findViewById(android.R.id.content);
            }
            tempGroup.detachView(previousContent, previousChild);
            if (!showPrevious) {
                rootView.removeView(tempGroup);
            }
            tempGroup = null;
            rootView = null;
            previousChild = null;
            currentChild = null;
        }

        private void updateOffset(float offsetX, int screenWidth) {
            if (rootView == null) {
                return;
            }
            tempGroup.setDistanceX(offsetX);
            // Moves at a third of the drag speed: offset 0 puts the view at -width/3 and full
            // width puts it at 0. On 1080 px, an offset of 540 gives -180.
            previousChild.setX((-screenWidth + offsetX) / 3);
            if (currentChild != null) {
                currentChild.setX(offsetX);
            }
        }
    }
}
