/*
 * Draws a horizontal slide-to-answer control whose round knob rests at the right end and is
 * dragged leftward along a rounded track. onMeasure stores the view's size, and onDraw paints the
 * track, the knob and the icon in that order, all offset by slideOffset. onTouchEvent is the only
 * place slideOffset changes: it starts a drag only from the knob's square, clamps the offset to
 * the travel length, and redraws. On release at full travel it calls the registered
 * SlideCallback2; otherwise it snaps the knob back.
 */
package com.cyvabex.im.voip.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.cyvabex.im.R
import com.cyvabex.im.voip.callback.SlideCallback2
import kotlin.math.abs

class RingAnswerView: View {
    companion object {
        private const val TAG = "devuser"
    }

    /**
     * Raw sizes from the latest measure pass, used by all drawing and touch math: the knob
     * diameter is height and the travel length is width - height.
     */
    private var height = 0
    private var width = 0

    private var touchDownX = 0
    /**
     * Pixels the knob has moved left from its resting spot. onTouchEvent keeps it between 0 and
     * width - height.
     */
    private var slideOffset = 0

    private var trackPaint: Paint? = null
    private var knobPaint: Paint? = null

    private lateinit var mIconBitmap: Bitmap

    private var slideCallback: SlideCallback2? = null

    constructor(context: Context): super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    fun setSlideCallback(callback: SlideCallback2) {
        this.slideCallback = callback
    }

    private fun init(context: Context, attributes: AttributeSet?) {

        // Colors and the icon are read by position from the RingView styleable. Index 1 must name
        // a bitmap resource, since drawIcon uses the decoded bitmap with no null check.
        val array = context.obtainStyledAttributes(
            attributes, R.styleable.RingView
        )

        // 背景轨迹画笔初始化
        trackPaint = Paint()
        trackPaint!!.color = array.getColor(0, 0x0FFF)
        trackPaint!!.isAntiAlias = true
        trackPaint!!.style = Paint.Style.FILL
        trackPaint!!.alpha = 200

        // 滑动按钮画笔初始化
        knobPaint = Paint()
        knobPaint!!.color = array.getColor(2, 0x0FFF)
        knobPaint!!.isAntiAlias = true

        // 滑动按钮图标解码
        mIconBitmap = BitmapFactory.decodeResource(context.resources, array.getResourceId(1, 0), null)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec sizes are stored whatever the measure mode, so the view should get exact
        // dimensions for the geometry to line up.
        width = MeasureSpec.getSize(widthMeasureSpec)
        height = MeasureSpec.getSize(heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Order matters: the knob is painted over the track's end, and the icon over the knob.
        drawTrack(canvas)
        drawKnob(canvas)
        drawIcon(canvas)
    }

    private fun drawIcon(canvas: Canvas) {
        val bitmapWidth = mIconBitmap.width
        val bitmapHeight = mIconBitmap.height
        val srcRect = Rect(0, 0, bitmapWidth, bitmapHeight)
        // Centers the icon inside the knob's square. For example, with width 600, height 100, a
        // 60px icon and offset 200, left = 400 - 100 + 20 = 320 and right = 400 - 20 = 380.
        val left = (width - slideOffset) - height + (height - bitmapWidth) / 2
        val top = (height - bitmapHeight) / 2
        val right = (width - slideOffset) - (height - bitmapWidth) / 2
        val bottom = (height) - (height - bitmapHeight) / 2
        val destRect = Rect(left, top, right, bottom)
        canvas.drawBitmap(mIconBitmap, srcRect, destRect, null)
    }

    private fun drawKnob(canvas: Canvas) {
        // With width 600, height 100 and offset 360, cx = 600 - 50 - 360 = 190.
        val cx = (width - height / 2 - slideOffset).toFloat()
        val radio = (height / 2).toFloat()
        val cy = (height / 2).toFloat()
        canvas.drawCircle(cx, cy, radio, knobPaint!!)
    }

    private fun drawTrack(canvas: Canvas) {
        // The left edge follows the knob, so the track grows leftward from the right edge as the
        // drag goes on.
        val rect = RectF(
            (width - height - slideOffset).toFloat(),
            0f,
            width.toFloat(),
            height.toFloat()
        )
        val rx = (height / 2).toFloat()
        val ry = (height / 2).toFloat()
        canvas.drawRoundRect(rect, rx, ry, trackPaint!!)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = event.x.toInt()
            }
            MotionEvent.ACTION_MOVE -> {
                // A drag counts only if the finger went down inside the rightmost height-wide
                // square, the knob's resting place; other drags keep the knob at rest without a
                // redraw.
                if (touchDownX < width - height) {
                    // 如果touchDownX小于滑动区域，则不处理
                    slideOffset = 0
                    return true
                }
                // 计算按钮移动距离
                slideOffset = (event.x - touchDownX).toInt()
                // 边界检测1
                if (slideOffset > 0) {
                    slideOffset = 0
                }
                // 边界检测2
                slideOffset = abs(slideOffset)
                if (slideOffset > width - height) {
                    slideOffset = width - height
                }
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                // On completion the offset is left at full travel, so the knob stays drawn at the
                // far end.
                if (slideOffset >= width - height) {
                    // 如果按钮的移动距离大于等于滑动条的长度
                    slideCallback?.onSlideCompleted(this)
                } else {
                    // 如果按钮的移动距离小于滑动条的长度
                    slideOffset = 0
                    invalidate()
                }
            }
        }
        // 消费所有触摸事件
        return true
    }
}
