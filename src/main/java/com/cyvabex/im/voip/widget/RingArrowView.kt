/*
 * Draws a row of three copies of one arrow bitmap and animates them by hiding them one at a time.
 * Each onDraw paints the arrows, advances a four-step counter and posts a delayed message to
 * RefreshHandler. Handling that message invalidates the view, which triggers the next onDraw, so
 * the loop runs as long as the view keeps being redrawn. Arrow positions and alphas are built on
 * the first draw.
 */
package com.cyvabex.im.voip.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.View
import com.cyvabex.im.R

class RingArrowView : View {

    var mOrientation: Int = ORIENTATION_LEFT    // default left orientation
    var mWidth: Int = 0
    var mHeight: Int = 0
    /**
     * Left x of each arrow; filled once on the first draw from the width measured then, so later
     * size changes do not move the arrows.
     */
    var mStartS: ArrayList<Int> = arrayListOf()
    var mAlphas: ArrayList<Int> = arrayListOf()
    var mIntervalTime: Int = 100
    var mIntervalWidth: Int = 0
    lateinit var mPaint: Paint
    private lateinit var mBitmap: Bitmap
    /**
     * Number of leading arrows drawn fully transparent; it cycles 0, 1, 2, 3, so the frames go
     * from all three shown to none shown.
     */
    var mDismissIndex: Int = 0
    var mHandler: Handler = RefreshHandler(this)

    companion object {
        private const val TAG: String = "[RingArrowView]"

        private const val ORIENTATION_LEFT: Int = 0
        private var ORIENTATION_RIGHT: Int = 1
    }

    constructor(context: Context) : super(context) {
        initAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttributes(context, attrs)
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.RingArrowView)
        mOrientation = typeArray.getInt(R.styleable.RingArrowView_voip_orientation, ORIENTATION_LEFT)
        // Gap in pixels between arrows, also used as the left margin in left orientation; 10 when
        // the attribute is absent.
        mIntervalWidth = typeArray.getDimensionPixelOffset(R.styleable.RingArrowView_voip_intervalWidth, 10)
        mBitmap = BitmapFactory.decodeResource(context.resources, typeArray.getResourceId(R.styleable.RingArrowView_voip_arrowPic, 0), null)
        mPaint = Paint()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        mWidth = MeasureSpec.getSize(widthMeasureSpec)
        mHeight = MeasureSpec.getSize(heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (mStartS.size == 0) {
            // With width 300, bitmap width 20 and gap 10, right orientation gives 270, 240, 210
            // and left gives 10, 40, 70, so the first arrow sits at the chosen edge; alphas fade
            // 255, 185, 115 away from it.
            for (i in 1..3) {
                if (mOrientation == ORIENTATION_RIGHT) {
                    mStartS.add(mWidth - i * (mBitmap.width + mIntervalWidth))
                } else {
                    mStartS.add((i - 1) * (mBitmap.width + mIntervalWidth) + mIntervalWidth)
                }

                mAlphas.add(255 - (i - 1) * 70)
            }
        }

        for ((index, item) in mStartS.withIndex()) {
            if (index < mDismissIndex) {
                mPaint.alpha = 0
            } else {
                mPaint.alpha = mAlphas[index]
            }

            drawArrow(canvas, item)
        }

        mDismissIndex += 1
        mDismissIndex %= 4

        // When the counter wraps to 0, the all-hidden frame just drawn is held 500 ms before the
        // row reappears; every other step lasts 150 ms.
        if (mDismissIndex == 0) {
            mIntervalTime = 500
        } else {
            mIntervalTime = 150
        }

        // Each draw schedules the next invalidate, so the animation starts on its own with the
        // first draw.
        mHandler.sendEmptyMessageDelayed(0, mIntervalTime.toLong())
    }

    fun drawArrow(canvas: Canvas?, start: Int) {
        val src = Rect(0, 0, mBitmap.width, mBitmap.height)
        // Centers the bitmap vertically at its natural size; height 40 with a 20-pixel bitmap
        // gives top 10 and bottom 30.
        val dst = Rect(start, (mHeight - mBitmap.height) / 2, start + mBitmap.width, (mHeight - mBitmap.height) / 2 + mBitmap.height)
        canvas!!.drawBitmap(mBitmap, src, dst, mPaint)
    }

    class RefreshHandler : Handler {
        private var view: RingArrowView

        /**
         * The no-argument Handler constructor binds to the looper of the thread creating the view,
         * so invalidate runs on that thread.
         */
        constructor(view: RingArrowView) : super() {
            this.view = view
        }

        override fun handleMessage(msg: Message) {
            when (msg?.what) {
                0 -> this.view.invalidate()
            }
        }
    }
}
