/*
 * Draws rings that grow outward from the view's center, each fading as it expands. Ring i has its
 * radius at radii[i] and its alpha at alphas[i]. Every onDraw grows each radius by waveSpeed,
 * lowers each alpha by dismissSpeed, and requests another frame while any ring remains. start
 * seeds one ring and sets active. While active, a new ring is added whenever the newest one has
 * grown intervalWidth past minRadius. stop only clears the flag, so the existing rings keep
 * expanding until each reaches half the view width and is removed.
 */
package com.cyvabex.im.voip.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.cyvabex.im.R
import com.cyvabex.im.util.DisplayUtils

class TrumpetVoiceView : View {

    private lateinit var paint: Paint
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Rings start at this radius and are drawn only once they grow past it.
     */
    var minRadius = 0
    var intervalWidth = 0
    var strokeWidth = 0f
    var voiceColor = 0
    var dismissSpeed = 1
    var waveSpeed = 0.5f
    /**
     * This list is parallel to radii, and both are added to and removed from together.
     */
    private val alphas = ArrayList<Int>()
    private val radii = ArrayList<Float>()
    private var active = false

    companion object {
        private val TAG = TrumpetVoiceView::class.java.name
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

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.TrumpetVoiceView)
        minRadius = a.getDimensionPixelOffset(R.styleable.TrumpetVoiceView_minRadius, 50)
        intervalWidth = a.getDimensionPixelOffset(R.styleable.TrumpetVoiceView_intervalWidth, 40)
        // strokeWidth is still 0 when the constructors call this, so the attribute or the 2 dp
        // default is always used.
        if (strokeWidth == 0f) {
            strokeWidth = a.getDimensionPixelOffset(
                R.styleable.TrumpetVoiceView_strokeWidth,
                DisplayUtils.dpToPxDefault(2f)
            ).toFloat()
        }
        voiceColor = a.getColor(R.styleable.TrumpetVoiceView_voiceColor, 0x00CEC9)
        dismissSpeed = a.getInt(R.styleable.TrumpetVoiceView_dismissSpeed, 2)
        waveSpeed = a.getFloat(R.styleable.TrumpetVoiceView_waveSpeed, 0.5f)
        paint = Paint()
        paint.color = voiceColor
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        // The view starts inactive, so nothing is drawn until start is called.
        stop()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The origin moves to the view center so that each ring is a circle around (0, 0).
        canvas.translate((viewWidth / 2).toFloat(), (viewHeight / 2).toFloat())
        paint.style = Paint.Style.STROKE
        var i = 0
        val size = alphas.size
        while (i < size) {
            val alpha = alphas[i]
            val radius = radii[i]
            if (radius > minRadius) {
                paint.alpha = alpha
                val rect =
                    RectF(-radius, -radius, radius, radius)
                canvas.drawArc(rect, 0f, 360f, false, paint)
            }
            // Alpha stops at 0 rather than going negative.
            alphas[i] = if (alpha - dismissSpeed > 0) alpha - dismissSpeed else 0
            radii[i] = radius + waveSpeed
            i++
        }
        // If every ring has expired while still active, a fresh one is seeded and the cycle
        // restarts.
        if (radii.size <= 0 && active) {
            radii.add(minRadius.toFloat())
            alphas.add(255)
            invalidate()
            return
        } else if (radii.size > 0) {
            val lastNode = radii[radii.size - 1]
            // With minRadius 50, intervalWidth 40 and waveSpeed 0.5, the newest ring reaches 90
            // after 80 frames and a new ring is added. That new ring becomes the one checked from
            // then on.
            if ((lastNode - minRadius).toInt() == intervalWidth && active) {
                radii.add(minRadius.toFloat())
                alphas.add(255)
            }
        }
        // Only the first ring is checked, because rings are appended at minRadius and grow at the
        // same rate, so the first is always the largest.
        if (radii.size > 0 && radii[0] >= (viewWidth / 2).toFloat()) {
            radii.removeAt(0)
            alphas.removeAt(0)
            // One more frame is requested so the emptied state is drawn.
            if (radii.size == 0) invalidate()
        }
        if (radii.size > 0) {
            invalidate()
        }
    }

    val isActive: Boolean
        get() = active

    /**
     * Any old rings are discarded and a single ring at minRadius is started.
     */
    fun start() {
        alphas.clear()
        alphas.add(255)
        radii.clear()
        radii.add(minRadius.toFloat())
        active = true
        invalidate()
    }

    /**
     * No new rings are spawned after this, but the existing ones keep animating until they are
     * removed.
     */
    fun stop() {
        active = false
    }
}
