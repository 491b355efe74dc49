/*
 * Draws a round voice-record control made of layers. These are a filled inner circle, a track ring
 * with a clockwise progress arc starting at the top, and, while recording is animated, a
 * translucent pulse disc. Colours, stroke width and the inner diameter come from styled
 * attributes, and onMeasure derives the radii from the view size. setMax and setProgress drive the
 * arc. startVoiceAnimation runs an endless 300 ms animator whose half-cycles alternately grow and
 * shrink the pulse between randomly chosen radii, and stopVoiceAnimation cancels it. The running
 * flag ties the two together and decides whether the pulse is drawn.
 */
package com.cyvabex.im.meet.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.cyvabex.im.R
import com.cyvabex.im.library.log.FriendiumLog
import java.util.Random

class VoiceRecordProgress(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    val TAG: String = "[VoiceRecordProgress] "

    private var width = 0
    private var height = 0

    private val progressPaint = Paint()
    private val circlePaint = Paint()
    private val pulsePaint = Paint()
    private val center: PointF = PointF()
    private var outerRadius = 0f //circle outline radius
    private var pulseRadius = 0f //pulse radius
    private var minRadius = 0f //min circle's radius
    private var maxRadius = 0f //max circle's radius
    /**
     * The flag flips on every animator repeat, so consecutive 300 ms cycles alternate between
     * growing and shrinking the pulse.
     */
    private var expanding = true //whether the pulse is increase or not

    private var progressColor = 0
    private var trackColor = 0

    var mVoiceAnimation: ValueAnimator? = null

    private var running = false

    /**
     * The radius the pulse grows toward, kept between currentRadius and maxRadius.
     */
    private var targetRadius = 0f

    /**
     * The radius the pulse shrinks back to, kept between minRadius and targetRadius.
     */
    private var currentRadius = 0f

    private var strokeWidth: Float = 0f
    private var max: Long = 0
    private var progress: Long = 0

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.VoiceRecordProgress)
        progressColor = array.getColor(3,
            Color.parseColor("#A29CFF")
        )
        trackColor = array.getColor(2,
            Color.parseColor("#4CA29CFF")
        )
        strokeWidth = array.getDimensionPixelOffset(4,10).toFloat()
        // The attribute is read as a diameter and halved; 0, the default, leaves the radius to be
        // derived in onMeasure.
        minRadius = array.getDimensionPixelOffset(1, 0).toFloat() / 2

        //progress paint style
        progressPaint.isAntiAlias = true
        progressPaint.style = Paint.Style.STROKE
        progressPaint.strokeWidth = strokeWidth

        //center paint
        circlePaint.isAntiAlias = true
        circlePaint.style = Paint.Style.FILL
        circlePaint.color = array.getColor(0, Color.WHITE)

        //pulse paint
        pulsePaint.isAntiAlias = true
        pulsePaint.style = Paint.Style.FILL
        pulsePaint.color = array.getColor(5,Color.parseColor("#4CFFFFFF"))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        width = MeasureSpec.getSize(widthMeasureSpec)
        height = MeasureSpec.getSize(heightMeasureSpec)

        center.x = 1f * width / 2
        center.y = 1f * height / 2

        // For a 200 by 300 view, outerRadius is 100, a derived minRadius is 60 and maxRadius is
        // 75.
        this.outerRadius = minOf(width, height) * 1f / 2

        if (0f == minRadius) {
            this.minRadius = outerRadius * 0.6f
        }

        // The pulse starts at the inner circle's size, so it is hidden behind it until the
        // animation grows it.
        pulseRadius = minRadius
        maxRadius  = outerRadius - 25
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas?.drawCircle(center.x, center.y, minRadius, circlePaint)
        drawProgress(canvas)

        // The pulse is drawn last, over the inner circle and the ring, and only while the animator
        // is running.
        if (running) {
            canvas?.drawCircle(center.x, center.y, pulseRadius, pulsePaint)
        }
    }

    //draw progress loading
    private fun drawProgress(canvas: Canvas?) {
        progressPaint.color = trackColor
        // The ring is inset by one stroke width; with a radius of 100 and a stroke of 10, it is
        // drawn at radius 90.
        val progressCircleRadius = outerRadius - strokeWidth
        canvas?.drawCircle(center.x, center.y, progressCircleRadius, progressPaint)

        progressPaint.color = progressColor

        val rectF = RectF(center.x - progressCircleRadius, center.y - progressCircleRadius,
            center.x + progressCircleRadius, center.y + progressCircleRadius)
        // The arc starts at 12 o'clock; for example, a max of 60000 and a progress of 15000 sweep
        // 90 degrees clockwise.
        canvas?.drawArc(rectF, -90F, progress * 360f / max, false, progressPaint)
    }

    fun setMax(newMax: Long) {
        this.max = newMax
    }

    fun setProgress(newProgress: Long) {
        this.progress = newProgress
        // postInvalidate allows progress updates from threads other than the UI thread.
        postInvalidate()
    }

    //start voice animation
    fun startVoiceAnimation() {
        FriendiumLog.verbose("TAG [startVoiceAnimation]")
        // Returning while running prevents a second animator from being created alongside the
        // first.
        if (running) return

        currentRadius = minRadius
        val range = Random().nextFloat()
        // The first target is a random radius between minRadius and maxRadius.
        targetRadius = range * (maxRadius - currentRadius) + currentRadius

        // The animated integer value is never read; only animatedFraction drives the pulse.
        mVoiceAnimation = ValueAnimator.ofInt(30)
        mVoiceAnimation?.duration = 300
        mVoiceAnimation?.interpolator = AccelerateDecelerateInterpolator()
        mVoiceAnimation?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                // Growing goes from currentRadius to targetRadius, and shrinking from targetRadius
                // back to currentRadius, so each cycle starts where the previous one ended.
                if (expanding) {
                    pulseRadius = currentRadius + (targetRadius - currentRadius)* animation!!.animatedFraction
                } else {
                    pulseRadius = targetRadius - (targetRadius - currentRadius)* animation!!.animatedFraction
                }
                postInvalidate()
            }
        })

        mVoiceAnimation?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationRepeat(animation: Animator) {
                super.onAnimationRepeat(animation)
                expanding = !expanding

                if (expanding) {
                    // When growth starts, only the target is renewed, to a random radius between
                    // the current low point and maxRadius.
                    targetRadius = currentRadius +(maxRadius - currentRadius)*Random().nextFloat()
                } else {
                    // When shrinking starts, only the low point is renewed, to a random radius
                    // between minRadius and the current target.
                    currentRadius = minRadius +(targetRadius - minRadius)*Random().nextFloat()
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // Cancelling the animator also triggers onAnimationEnd, so stopping clears the
                // flag and allows a later startVoiceAnimation.
                running = false
            }
        })
        mVoiceAnimation?.repeatCount = ValueAnimator.INFINITE
        mVoiceAnimation?.start()
        running = true
    }

    fun stopVoiceAnimation() {
        FriendiumLog.verbose("TAG [stopVoiceAnimation]")
        if (!running) return

        mVoiceAnimation?.cancel()
    }
}
