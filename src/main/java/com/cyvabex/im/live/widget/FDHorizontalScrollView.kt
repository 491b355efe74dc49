/*
 * A horizontal scroller that moves in pages of mItemWidth pixels. When the finger lifts, it posts
 * a snap to a page boundary chosen by computeSnapPosition from the direction recorded in
 * onScrollChanged. Whenever the scroll offset lands exactly on a multiple of mItemWidth,
 * mPageChangeListener is given that page index. animateScrollTo drives a separate Scroller that
 * computeScroll advances one frame at a time.
 */
package com.cyvabex.im.live.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView
import android.widget.Scroller

class FDHorizontalScrollView(context: Context, attr: AttributeSet?) : HorizontalScrollView(context, attr) {

    val TAG = "[FDHorizontalScrollView]"
    var mScroller: Scroller
    /**
     * Page width in pixels, screen width by default; it is used as a divisor, so it has to be
     * non-zero.
     */
    var mItemWidth = context.resources.displayMetrics.widthPixels
    var mIsToRight = false
    var mPageChangeListener: OnPageChangeListener? = null

    init {
        mScroller = Scroller(context)
    }

    fun setItemWidth(itemWidth: Int) {
        this.mItemWidth = itemWidth
    }

    fun animateScrollTo(x: Int, y: Int, duration: Int)
    {
        val dx = x - scrollX
        val dy = y - scrollY
        // startScroll only records the start point and the delta; invalidate leads to
        // computeScroll, which moves the view.
        mScroller.startScroll(scrollX, scrollY, dx, dy, duration)
        invalidate()
    }

    override fun computeScroll() {
        // True while the Scroller is running; scrollTo applies this frame and postInvalidate asks
        // for the next one.
        if(mScroller.computeScrollOffset()){
            scrollTo(mScroller.currX, mScroller.currY)
            postInvalidate()
        }

        super.computeScroll()
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Direction comes from the latest change only; an unchanged position counts as not to the
        // right.
        mIsToRight = if (l > oldl) true else false;
        // Reports only exact boundaries; e.g. with width 1080, scrollX 2160 reports page 2, and
        // frames in between report nothing.
        if (getScrollX() % mItemWidth == 0) {
            var pageIndex: Int = getScrollX() / mItemWidth;
            mPageChangeListener?.onPageSelected(pageIndex)
        }
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        val action = ev?.actionMasked
        if (action != null && action == MotionEvent.ACTION_UP)
        {
            // Posted so it runs after super.onTouchEvent has handled the same UP event, and reads
            // scrollX at that later moment.
            post {
                val scrollDstPos =computeSnapPosition(
                    currentScrollX = getScrollX(),
                    itemWidth = mItemWidth,
                    toRight = mIsToRight,
                )
                smoothScrollTo(scrollDstPos, 0)
            }
        }
        return super.onTouchEvent(ev)
    }

    // Snaps to the next page after 1/5 of a page when scrolling right, otherwise only after 4/5
    private fun computeSnapPosition(currentScrollX: Int, itemWidth: Int, toRight: Boolean): Int {

        // E.g. width 1000 and scrollX 2300 give dstDx 300 and page 2: to the right, 300 > 200
        // snaps to 3000; to the left, 300 ≤ 800 snaps back to 2000.
        val dstDx = currentScrollX % itemWidth
        val dstOverScrollPos = currentScrollX / itemWidth
        val dstPos = if (toRight) {
            if (dstDx > (itemWidth / 5)) {
                dstOverScrollPos + 1
            } else {
                dstOverScrollPos
            }
        } else {
            if (dstDx > ((itemWidth * 4) / 5)) {
                dstOverScrollPos + 1
            } else {
                dstOverScrollPos
            }
        }

        return dstPos * itemWidth
    }

    interface OnPageChangeListener {
        fun onPageSelected(position: Int)
    }
}
