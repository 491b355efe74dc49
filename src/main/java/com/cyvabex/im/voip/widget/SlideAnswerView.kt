/*
 * Draws a circular button with two stacked icons that the user drags vertically: a drag up toward
 * acceptDistance answers the call, and a drag down toward rejectDistance rejects it. While the
 * view is idle, a Handler loop started at construction bobs it up and down by changing
 * translationY every 10 ms and reports each step to the move callback. A touch-down stops that
 * loop. Each move sets translationY, rotation and the two alphas from the drag and then redraws.
 * Touch-up picks answer, reject or reset, and a reset restarts the loop. release clears pending
 * messages and drops both callbacks.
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
import android.view.MotionEvent
import android.view.View
import com.cyvabex.im.R
import com.cyvabex.im.voip.callback.SlideCallback
import com.cyvabex.im.voip.callback.SlideMoveCallback
import kotlin.math.abs

/**
 * Component for slide to answer/reject call.
 * If [rotatable] is false, it will not have rotate animation while scrolling.
 *
 */
class SlideAnswerView : View
{
    // Upward drag limit in pixels, read from attributes with a default of 100. Releasing within 20
    // px of it answers the call.
    var acceptDistance = 0
        private set
    // Downward drag limit in pixels, with a default of 80. Releasing within 20 px of it rejects
    // the call.
    var rejectDistance = 0
        private set
    private var rotatable = false
    private var slideCallback: SlideCallback? = null
    private var slideMoveCallback: SlideMoveCallback? = null

    private lateinit var backgroundPaint: Paint
    private lateinit var circlePaint: Paint
    private lateinit var overlayPaint: Paint

    private var viewWidth = 0
    private var viewHeight = 0
    // Alpha of the tinted circle drawn over the background. It is 0 at rest and rises to 255 at a
    // full drag in either direction.
    private var iconAlpha = 0
    private var dragDistance = 0f
    // Raw finger Y minus the translation at touch-down, so a new drag resumes from the current
    // offset instead of snapping to zero.
    private var touchStartY = 0f
    private lateinit var mIconBitmap: Bitmap
    private lateinit var mIconBitmapAbove: Bitmap

    val MSG_UPDATE = 101
    val MSG_FINISH = 102
    val ORIENTATION_UP = 0
    val ORIENTATION_DOWN = 1
    // Fixed per-tick step of the idle animation, to which dynamicDistance is added.
    var INTERVAL_DISTANCE = 1.0f
    var dynamicDistance = 0f
    var slideOrientation = ORIENTATION_UP
    val TAG = "[SlideAnswerView]"

    // Alpha of the upper icon. It is 255 at rest and fades to 0 over the first half of a drag.
    private var iconAlphaAbove = 255
    private var acceptColor = 0xE53935
    private var rejectColor = 0x00CEC9

    // Drives the idle bobbing. Each MSG_UPDATE moves translationY one step and posts itself again
    // after 10 ms. MSG_FINISH drops every pending message, which ends the loop until something
    // sends MSG_UPDATE again.
    var mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_UPDATE) {
                var dy = 0f
                if(slideOrientation == ORIENTATION_DOWN){
                    dynamicDistance = computeDynamicDistance(translationY)
                    // The step is kept at zero or above, so the downward pass always moves toward
                    // the resting offset.
                    if(dynamicDistance < 0){
                        dynamicDistance = 0f
                    }
                    dy = translationY + INTERVAL_DISTANCE + dynamicDistance
                    // The view stops at the resting offset 0 and switches back to rising.
                    if(dy >= 0){
                        dynamicDistance = 0f
                        dy = 0f
                        slideOrientation = ORIENTATION_UP
                    }
                } else if(slideOrientation == ORIENTATION_UP){
                    dynamicDistance = computeDynamicDistance(translationY)
                    dy = translationY - INTERVAL_DISTANCE - dynamicDistance
                    // Upward travel stops at half of acceptDistance, where the direction flips.
                    // With acceptDistance 100 that point is -50.
                    if(dy <= -acceptDistance / 2){
                        dy = -acceptDistance.toFloat() / 2
                        slideOrientation = ORIENTATION_DOWN
                    }
                }

                translationY = dy
                // The second argument is false for these animation steps and true for finger drags
                // in onTouchEvent.
                slideMoveCallback?.onSlideMove(translationY, false)

                sendEmptyMessageDelayed(MSG_UPDATE, 10)
            } else if (msg.what == MSG_FINISH) {
                removeCallbacksAndMessages(null)
            }
        }
    }

    constructor(context: Context) : super(context) {
        initAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initAttributes(context, attrs)
    }

    // The extra step shrinks linearly as the offset grows. With acceptDistance 100, an offset of
    // -20 gives 0.8, so a rising step is 1.8 px, while near -50 it is 0.5, so the motion slows
    // toward the top.
    private fun computeDynamicDistance(dy: Float): Float {
        return (acceptDistance - abs(dy)) / 100
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.SlideAnswerView)
        acceptDistance = a.getDimensionPixelOffset(R.styleable.SlideAnswerView_acceptDistance,
            100
        )
        rejectDistance = a.getDimensionPixelOffset(R.styleable.SlideAnswerView_rejectDistance,
            80
        )
        acceptColor = a.getColor(R.styleable.SlideAnswerView_acceptColor, 0x0F0F)
        rejectColor = a.getColor(R.styleable.SlideAnswerView_rejectColor, 0x0F0F)
        rotatable = a.getBoolean(R.styleable.SlideAnswerView_rotatable, false)
        backgroundPaint = Paint().apply {
            color = a.getColor(
                R.styleable.SlideAnswerView_backgroundColor,
                0xF0
            )
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        circlePaint = Paint().apply {
            color = acceptColor
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        overlayPaint = Paint().apply {
            isAntiAlias = true
        }

        mIconBitmap = BitmapFactory.decodeResource(
            context.resources,
            a.getResourceId(R.styleable.SlideAnswerView_iconBitmap, 0),
            null
        )
        mIconBitmapAbove = BitmapFactory.decodeResource(
            context.resources,
            a.getResourceId(R.styleable.SlideAnswerView_iconBitmapAbove, 0),
            null
        )
        // The idle loop starts as soon as the view is constructed, before any touch arrives.
        mHandler.sendEmptyMessage(MSG_UPDATE)
    }

    // This returns the view for chaining. No redraw is requested, so the new icon appears on the
    // next draw.
    fun setIconBitmapRes(res: Int): SlideAnswerView {
        mIconBitmap = BitmapFactory.decodeResource(context.resources, res, null)
        return this
    }

    fun setIconBitmapAboveRes(res: Int): SlideAnswerView {
        mIconBitmapAbove = BitmapFactory.decodeResource(context.resources, res, null)
        return this
    }

    fun setRotatable(flag: Boolean): SlideAnswerView {
        rotatable = flag
        return this
    }

    // This returns the view to rest, hides the tint, restores the upper icon, reports offset 0 and
    // restarts the idle loop.
    fun resetSlide() {
        //reset view
        translationY = 0f
        rotation = 0f
        iconAlpha = 0
        iconAlphaAbove = 255
        invalidate()
        slideMoveCallback?.onSlideMove(0f, false)
        mHandler.sendEmptyMessage(MSG_UPDATE)
    }

    fun setSlideCallback(callback: SlideCallback) {
        slideCallback = callback
    }

    fun setSlidMoveCallBack(callback: SlideMoveCallback) {
        slideMoveCallback = callback
    }

    // The raw spec sizes are kept for drawing, while the measured size itself comes from super.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawBackground(canvas)
        drawIcon(canvas)
    }

    // Both circles share the same center and radius, viewHeight/2, against the right edge. With a
    // width of 300 and a height of 120, the center is (240, 60) and the radius is 60.
    private fun drawBackground(canvas: Canvas) {
        canvas.drawCircle(
            (viewWidth - viewHeight / 2).toFloat(),
            (viewHeight / 2).toFloat(),
            (viewHeight / 2).toFloat(),
            backgroundPaint
        )
        // Alpha is applied at draw time because onTouchEvent replaces the paint color, and with it
        // the alpha, on every move.
        circlePaint.alpha = iconAlpha
        canvas.drawCircle(
            (viewWidth - viewHeight / 2).toFloat(),
            (viewHeight / 2).toFloat(),
            (viewHeight / 2).toFloat(),
            circlePaint
        )
    }

    // Both bitmaps are centered in the right-hand square of side viewHeight, using the lower
    // bitmap's size. With 300x120 and a 48 px icon, the target is (216, 36, 264, 84).
    private fun drawIcon(canvas: Canvas) {
        val width = mIconBitmap.width
        val height = mIconBitmap.height
        val srcRect = Rect(0, 0, width, height)
        val dstRect = Rect(
            viewWidth - viewHeight + (viewHeight - mIconBitmap.width) / 2,
            (viewHeight - mIconBitmap.height) / 2,
            viewWidth - (viewHeight - mIconBitmap.width) / 2,
            viewHeight - (viewHeight - mIconBitmap.height) / 2
        )
        canvas.drawBitmap(mIconBitmap, srcRect, dstRect, null)
        overlayPaint.alpha = iconAlphaAbove
        canvas.drawBitmap(mIconBitmapAbove, srcRect, dstRect, overlayPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                // The offset is measured from touchStartY and clamped to the range from
                // -acceptDistance to rejectDistance.
                dragDistance = event.rawY - touchStartY
                if (dragDistance > rejectDistance) {
                    dragDistance = rejectDistance.toFloat()
                } else if (dragDistance < -acceptDistance) {
                    dragDistance = -acceptDistance.toFloat()
                }
                translationY = dragDistance
                slideMoveCallback?.onSlideMove(translationY, true)
                // For a downward drag with rejectDistance 80 and a drag of 20, iconAlpha is 63 and
                // iconAlphaAbove is 255 - 127 = 128. Past 40 px the upper icon is hidden.
                if (dragDistance > 0) {
                    if (rotatable) {
                        rotation = dragDistance / rejectDistance * 135  //max rorate
                    }
                    iconAlpha = (dragDistance / rejectDistance * 255).toInt()
                    if (dragDistance > rejectDistance / 2) iconAlphaAbove = 0 else iconAlphaAbove =
                        255 - (dragDistance / (rejectDistance / 2) * 255).toInt()
                    // Downward drags tint the circle with acceptColor, and upward drags with
                    // rejectColor.
                    circlePaint.color = acceptColor
                } else {
                    // Upward drags clear any rotation and scale the alphas against acceptDistance
                    // instead.
                    rotation = 0f
                    iconAlpha = (-dragDistance / acceptDistance * 255).toInt()
                    if (abs(dragDistance) > acceptDistance / 2) iconAlphaAbove = 0 else iconAlphaAbove =
                        255 - (abs(dragDistance) / (acceptDistance / 2) * 255).toInt()
                    circlePaint.color = rejectColor
                }
                invalidate()
            }
            MotionEvent.ACTION_DOWN -> {
                // A touch stops the idle loop so it does not fight the finger for translationY.
                mHandler.sendEmptyMessage(MSG_FINISH)
                touchStartY = event.rawY - translationY
            }
            // With rejectDistance 80, an offset above 60 rejects, and with acceptDistance 100, an
            // offset below -80 answers. Any other release resets the view and restarts bobbing.
            MotionEvent.ACTION_UP -> if (translationY > rejectDistance - 20) {
                slideCallback?.onSlideReject(this)
                release()
            } else if (translationY < -acceptDistance + 20) {
                slideCallback?.onSlideAnswer(this)
            } else {
                resetSlide()
            }
            else -> {}
        }
        // Returning true for every event keeps the view receiving the whole gesture.
        return true
    }

    // This stops the idle loop and drops both callbacks, so later releases notify no one. A later
    // resetSlide still restarts the loop.
    fun release() {
        mHandler.removeCallbacksAndMessages(null)
        slideCallback = null
        slideMoveCallback = null
    }
}
