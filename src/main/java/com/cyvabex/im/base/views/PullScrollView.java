/*
 * Extends a ScrollView so that dragging down at the top moves two caller-supplied header views and
 * the first child down, then slides them back on release. On ACTION_DOWN, onInterceptTouchEvent
 * snapshots the header positions; setHeader and setHeader2 must have been called before any touch
 * reaches it. onTouchEvent passes moves to a small UP/DOWN/NORMAL state machine and consumes them
 * while a pull is active. On release, restorePosition lays every view back out and animates the
 * return. If the first header moved more than 100 px, it calls OnTurnListener.onTurn.
 */
package com.cyvabex.im.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import com.cyvabex.im.util.DisplayUtils;

public class PullScrollView extends ScrollView {
    private int headerOriginTop, headerOriginBottom; //原始header Top及Bottom
    private int header2OriginTop, header2OriginBottom; //原始新的header Top及Bottom

    //实际的参数
    private int maxPullDistance = DisplayUtils.dpToPxDefault(300);
    /**
     * Minimum gap kept between the moving content top and the moving first header bottom; once the
     * content would come closer, the views stop being laid out further.
     */
    private int triggerDistance = DisplayUtils.dpToPxDefault(100);
    private float touchDownY;//touch down坐标
    private int headerTop, headerBottom; //移动中的header Top及Bottom
    private int header2Top, header2Bottom; //移动中的header2 Top及Bottom

    //需要子View提供
    private View header; //头部
    private View header2; //头部  新的
    private View content; //内容

    //一些中间变量
    private Rect contentRect = new Rect();
    /**
     * While true, onTouchEvent returns without calling the ScrollView handler, so the list does
     * not scroll during a pull.
     */
    private boolean consumeTouch = false;
    private boolean isPulling = false;
    /**
     * Set whenever scrolling reaches the top; the next move consumes it to restart distance
     * measurement from there.
     */
    private boolean wasAtTop = false;

    /**
     * Direction is locked at the first non-zero move and is only reset to NORMAL when the view is
     * at scroll position 0.
     */
    private enum State {
        UP, DOWN, NORMAL
    }

    private State state = State.NORMAL;

    public PullScrollView(Context context) {
        super(context);
        init(context, null);
    }

    public PullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PullScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    @SuppressLint("NewApi")
    private void init(Context context, AttributeSet attrs) {
        // nerfed the over scroll mode.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setHeader(View header) {
        this.header = header;
    }

    public void setHeader2(View header) {
        this.header2 = header;
    }

    private OnTurnListener turnListener;

    public void setOnTurnListener(OnTurnListener listener) {
        this.turnListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            // Only the first child is moved; content stays null without an inflated child, and
            // then touches are never handled as pulls.
            content = getChildAt(0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.getScrollY() == 0) {
            wasAtTop = true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownY = ev.getY();
            // Origins are taken fresh on every down event, so each gesture is measured against the
            // current layout.
            headerTop = headerOriginTop = header.getTop();
            headerBottom = headerOriginBottom = header.getBottom();
            header2Top = header2OriginTop = header2.getTop();
            header2Bottom = header2OriginBottom = header2.getBottom();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (content != null) {
            handleTouch(ev);
        }

        // super.onTouchEvent is skipped when consumeTouch is true, because || short-circuits.
        return consumeTouch || super.onTouchEvent(ev);
    }

    private void handleTouch(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                handleMove(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Only a gesture that actually laid views out, shown by a recorded contentRect,
                // needs restoring.
                if (hasPulled()) {
                    restorePosition();
                }
                if (this.getScrollY() == 0) {
                    state = State.NORMAL;
                }
                isPulling = false;
                consumeTouch = false;
                break;
        }
    }

    private void handleMove(MotionEvent ev) {
        if (this.getScrollY() == 0) { //滑动到顶
            state = State.NORMAL;
            if (wasAtTop) {
                wasAtTop = false;
                // Restarting from the current finger position means the pull is measured only from
                // where the scroll hit the top, not from the original down.
                touchDownY = ev.getY(); //重置了touchDown坐标
            }
        }
        float moveDis = ev.getY() - touchDownY; //这次move的距离
        if (moveDis < 0 && state == State.NORMAL) {
            state = State.UP;
        } else if (moveDis > 0 && state == State.NORMAL) {
            state = State.DOWN;
        }

        if (state == State.UP) { //向上拉动时
            if (!(moveDis < 0)) {
                moveDis = 0;
            }
            isPulling = false;
            consumeTouch = false;
        } else if (state == State.DOWN) { //向下拉动时
            //已经往下拉的距离不小于当前滚动距离
            if (this.getScrollY() <= moveDis) {
                consumeTouch = true;
                isPulling = true;
            }

            if (moveDis < 0) {
                moveDis = 0;
            }
        }

        if (isPulling) {
            //进行标记
            if (contentRect.isEmpty()) {
                // The content rest position is captured once per pull and reused as the base for
                // every later move.
                contentRect.set(content.getLeft(), content.getTop(), content.getRight(), content.getBottom());
            }

            float factor = 0.5f;
            // The finger distance is halved for the content, and the headers apply the factor
            // again, so they move a quarter as far; e.g. a 200 px drag moves content 100 px and
            // headers 50 px.
            moveDis *= factor;
            headerTop = (int) (headerOriginTop + factor * moveDis);
            headerBottom = (int) (headerOriginBottom + factor * moveDis);
            header2Top = (int) (header2OriginTop + factor * moveDis);
            header2Bottom = (int) (header2OriginBottom + factor * moveDis);

            int b1 = headerBottom - triggerDistance;//定位触发位置， headerBottom在不断变化
            int b2 = (int) (contentRect.top + moveDis);

            // For example, with content top 200, header bottom 400 and triggerDistance 100, b1 =
            // 300 + 0.5m and b2 = 200 + m, so layout continues only while the halved distance m is
            // at most 200.
            if (b2 <= b1) {
                content.layout(contentRect.left, (int) (contentRect.top + moveDis),
                        contentRect.right, (int) (contentRect.bottom + moveDis));

                header.layout(header.getLeft(), headerTop, header.getRight(), headerBottom);
                header2.layout(header2.getLeft(), header2Top, header2.getRight(), header2Bottom);
            }
        }
    }

    private void restorePosition() {
        //restore old header
        TranslateAnimation al = new TranslateAnimation(0f, 0f, Math.abs(headerOriginTop - headerTop), 0f);
        al.setDuration(200);
        header.startAnimation(al);

        // The layout jumps back immediately; the animation above starts offset by the pulled
        // distance and slides to zero over 200 ms, so the return appears gradual.
        header.layout(header.getLeft(), headerOriginTop, header.getRight(), headerOriginBottom);

        //restore new header
        TranslateAnimation al2 = new TranslateAnimation(0f, 0f, Math.abs(header2OriginTop - header2Top), 0f);
        al2.setDuration(200);
        header2.startAnimation(al2);

        header2.layout(header2.getLeft(), header2OriginTop, header2.getRight(), header2OriginBottom);

        //restore content
        TranslateAnimation animation = new TranslateAnimation(0, 0, content.getTop(), contentRect.top);
        animation.setDuration(200);
        content.startAnimation(animation);
        content.layout(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);

        // Emptying the rect ends hasPulled and forces the next pull to capture a fresh rest
        // position.
        contentRect.setEmpty();

        // headerTop is updated on every pulling move, even when layout was frozen, so the test
        // uses the last computed value; the header needs more than 100 px, which is a finger drag
        // over 400 px.
        if (headerTop > headerOriginTop + 100) {
            if (turnListener != null) {
                turnListener.onTurn();
            }
        }
    }

    private boolean hasPulled() {
        return !contentRect.isEmpty() && isPulling;
    }

    public interface OnTurnListener {
        void onTurn();
    }
}
