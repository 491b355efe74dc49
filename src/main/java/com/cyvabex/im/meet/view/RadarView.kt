/*
 * Draws an animated radar in a square view: a rotating sweep, a circular center avatar, and up to
 * six targets placed around a ring, each revealed one at a time with a growing label and avatar.
 * onMeasure sizes the view, builds the sweep shaders and computes six anchor points. The addTarget
 * methods decode a bitmap, take a random jittered anchor and a size, and queue the target in
 * pendingTargets. Each onDraw advances the angle and calls invalidate, which keeps the frames
 * coming. Once the sweep passes angle 0, the queue's head is passed to showTarget, whose animator
 * end handler dequeues it and chains to the next target.
 */
package com.cyvabex.im.meet.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import com.cyvabex.im.R
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.util.DisplayUtils
import java.io.File
import java.util.Random
import java.util.concurrent.LinkedBlockingDeque
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * 模拟雷达视图
 */
class RadarView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    // region 内部类
    class Target(point: PointF, bitmap: Bitmap, content: String) {
        /**
         * Full diameter in pixels, assigned once by getNextSize.
         */
        var size = 0f
        /**
         * While the reveal animation runs, the size scales with alpha, so a 60 px target drawn at
         * alpha 0.5 is 30 px; after the animation it is the full size.
         */
        fun getRenderSize(): Float {
            return if (visible) {
                size * alpha
            } else {
                size
            }
        }

        var point: PointF
        var bitmap: Bitmap
        var content: String
        /**
         * Set to the reveal animator's fraction, from 0 to 1.
         */
        var alpha = 0f
        /**
         * True until showTarget's end listener clears it; while true the target's label and bitmap
         * use highlightTextPaint.
         */
        var visible = true

        init {
            this.point = point
            this.bitmap = bitmap
            this.content = content
        }
    }

    /**
     * RADAR_DIRECTION only marks the setDirection parameter; it declares no allowed values.
     */
    companion object {
        @Retention(AnnotationRetention.RUNTIME)
        annotation class RADAR_DIRECTION
    }

    /**
     * True while a showTarget animator is running; onDraw starts the queue's head only when this
     * is false.
     */
    private var animating = false

    /**
     * Called from showTarget's end handler only when the queue is empty and the shown count has
     * reached maxTargets.
     */
    fun interface StatusListener {
        fun onTargetCountChanged(currentTargetCount: Int)
    }
    // endregion 内部类

    // region 变量定义
    private var radius = 0f
    /**
     * Radius of the ring the anchors lie on, midway between the center disc and the outer circle.
     */
    private var targetRadius = 0f
    private var centerAvatar: Bitmap? = null
    /**
     * Callback progress is counted in the same degrees per frame as the sweep angle and compared
     * with callbackDuration.
     */
    private var hasCallback = false
    private var callbackElapsed = 0f
    private var callbackDuration = 0f

    private var callback: Runnable? = null
    var mStatusListener: StatusListener? = null
    private var viewHeight = 0
    private var viewWidth = 0
    /**
     * Becomes true the first time the angle passes 0 after starting at -90, so targets appear
     * after a quarter turn; it is never reset.
     */
    private var showingTargets = false
    private val logTag = "[RadarView] "


    // 正常转动的速度
    val DEFAULT_SPEED = 0.1f

    /**
     * Duration in milliseconds of each target's reveal animation.
     */
    var mShowAnimDuration = 600L
    // endregion 变量定义

    private val sweepPaint: Paint = Paint()
    private val strokePaint: Paint = Paint()
    private val whitePaint: Paint = Paint()
    private val textPaint: Paint = Paint()
    private val highlightTextPaint: Paint = Paint()

    private val fadePaint: Paint = Paint()
    /**
     * Shared by the center disc and the small-target dots, so its color is set before each use.
     */
    private val centerPaint: Paint = Paint()
    /**
     * Applied only to the sweep and stroke circles, so the avatar and targets stay fixed.
     */
    private val rotateMatrix: Matrix = Matrix()

    // maxTargets：转动最大目标数，默认支持6个目标
    private var maxTargets = 6

    // bigRemaining：大目标的数量，设置为1
    private var bigRemaining = 1
    /**
     * Number of middle-sized targets still available to getNextSize.
     */
    private var middleRemaining = 2

    // smallCountdown：小目标的数量，默认设置为3
    private var smallCountdown = 3

    // direction：旋转方向，默认使用顺时针方向
    private var direction = 1

    // 当前旋转角度
    private var angle = -90f
    private var running = true
    private var center = PointF()

    // region 属性定义
    private var strokeWidth = 5f
    private var textSize = 30f
    /**
     * Zero means onMeasure derives it as 40% of the radius.
     */
    private var centerRadius = 0f
    private var ringColor = 0
    private var textColor = 0
    var mBitmapSizeBig = 0f
    var mBitmapSizeMiddle = 0f
    var mBitmapSizeSmall = 0f
    private var avatarPadding = 0f
    private var centerColor = 0
    private var smallTargetColor = 0
    private var gradientColor = 0
    /**
     * Kept within 0 to 1 by setSpeed; each frame the sweep advances 1 + speed * 10 degrees, so the
     * default 0.1 gives 2 degrees per frame.
     */
    private var speed = 0f

    // endregion 属性定义

    private val anchorPoints: MutableList<PointF> = ArrayList()
    /**
     * Every target shown so far, drawn in insertion order each frame.
     */
    private val targets: MutableList<Target> = ArrayList()
    /**
     * The head is the target being animated; add throws IllegalStateException once ten targets are
     * queued.
     */
    private val pendingTargets = LinkedBlockingDeque<Target>(10)

    /**
     * Removes a random anchor and offsets it in a random direction by up to half the gap between
     * the ring and the outer radius. For example, radius 230 and targetRadius 161 give a jitter of
     * at most 34.5 px. Returns null when no anchors remain.
     */
    @Synchronized
    private fun getNextPoint(): PointF? {
        if (anchorPoints.size > 0) {
            val distance = radius - targetRadius
            val hf: Float = Random().nextFloat() * (distance / 2)
            val rnd: Double = Random().nextDouble()
            val angle: Double = rnd * 360
            val offX = hf * sin(Math.toRadians(angle))
            val offY = hf * cos(Math.toRadians(angle))
            val idx = Random().nextInt(anchorPoints.size)
            val anchor = anchorPoints[idx]
            anchorPoints.remove(anchor)
            return PointF((anchor.x + offX).toFloat(), (anchor.y + offY).toFloat())
        }
        return null
    }

    /**
     * The first call gives the big size. After that, a middle size is returned when smallCountdown
     * has reached 0 or on a coin flip; otherwise the call gives a small size and decrements the
     * countdown. One run with the defaults: big, small, middle, small, small, then middle because
     * the countdown is 0. Once middleRemaining is 0, every call gives the small size.
     */
    @Synchronized
    private fun getNextSize(): Float {
        if (bigRemaining > 0) {
            bigRemaining--
            return mBitmapSizeBig
        }
        if (middleRemaining > 0) {
            if (smallCountdown == 0) {
                middleRemaining--
                return mBitmapSizeMiddle
            }
            if (Random().nextInt(2) == 1) {
                middleRemaining--
                return mBitmapSizeMiddle
            }
        }
        smallCountdown--
        return mBitmapSizeSmall
    }

    /**
     * The smaller of the two spec sizes is used regardless of mode, making the view square. For
     * 500 px, radius is 230 (20 px margin), centerRadius defaults to 92 and targetRadius is 92 +
     * 69 = 161. The sweep fill is transparent for the first 42% of the turn, while the stroke
     * starts ramping at 16%. Re-measuring restores all six anchors.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)
        val min = min(viewWidth, viewHeight)
        setMeasuredDimension(min, min)
        viewWidth = min
        viewHeight = min
        val transparent = Color.parseColor("#00000000")
        val colors = intArrayOf(transparent, transparent, gradientColor)
        val sweepGradient = SweepGradient(viewWidth * 1.0f / 2, viewHeight * 1.0f / 2, colors, floatArrayOf(0.0f, 0.42f, 1.0f))
        sweepPaint.shader = sweepGradient
        val strokeGradient = SweepGradient(viewWidth * 1.0f / 2, viewHeight * 1.0f / 2, colors, floatArrayOf(0.0f, 0.16f, 1.0f))
        strokePaint.shader = strokeGradient
        center.x = viewWidth * 1.0f / 2
        center.y = viewHeight * 1.0f / 2
        radius = min(viewWidth, viewHeight) * 1.0f / 2 - 20
        if (this.centerRadius == 0f) {
            centerRadius = radius * 0.4f
        }
        targetRadius = this.centerRadius + (radius - centerRadius) / 2
        resetAnchors()
    }

    /**
     * Six anchors spaced 60 degrees apart starting at 30; screen y grows downward, so 90 degrees
     * is directly below the center.
     */
    private fun resetAnchors() {
        anchorPoints.clear()
        anchorPoints.add(anchorPoint(30.0))
        anchorPoints.add(anchorPoint(90.0))
        anchorPoints.add(anchorPoint(150.0))
        anchorPoints.add(anchorPoint(210.0))
        anchorPoints.add(anchorPoint(270.0))
        anchorPoints.add(anchorPoint(330.0))
    }

    private fun anchorPoint(angle: Double): PointF {
        return PointF(
                (targetRadius * cos(Math.toRadians(angle)) + center.x).toFloat(),
                (targetRadius * sin(Math.toRadians(angle)) + center.y).toFloat()
        )
    }

    /**
     * Only the circles drawn between save and restore use the rotation matrix. Because the angle
     * advances once per frame, speed is per frame, not per unit of time.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.concat(rotateMatrix)
        canvas.drawCircle(center.x, center.y, radius, strokePaint)
        canvas.drawCircle(center.x, center.y, radius, sweepPaint)

        //若不是手动停止转圈，则旋转图层
        if (running) {
            // Starting from -90, the sweep must turn a quarter before targets are shown.
            angle += 1 + speed * 10
            if (angle > 0) {
                showingTargets = true
            }
            if (360 <= angle) {
                angle -= 360f
            }
            // With duration 360 at 2 degrees per frame, the callback fires on the 181st frame,
            // when elapsed reaches 362.
            if (hasCallback) {
                callbackElapsed += 1 + speed * 10
                if (callbackElapsed > callbackDuration) {
                    callback?.run()
                    hasCallback = false
                    callback = null
                    callbackElapsed = 0f
                    callbackDuration = 0f
                }
            }
            // The matrix is updated after the canvas has already been rotated, so the new angle
            // shows on the next frame.
            rotateMatrix.setRotate(direction*angle, viewWidth * 1.0f / 2, viewHeight * 1.0f / 2)
            invalidate()
        }
        canvas.restore()
        // Copied to a local so the nullable property can be smart-cast.
        val centerAvatar = centerAvatar
        if (centerAvatar != null) {
            centerPaint.color = centerColor
            canvas.drawCircle(center.x, center.y, centerRadius, centerPaint)
            val rd = centerRadius - avatarPadding
            val dest = RectF(center.x - rd, center.y - rd, center.y + rd, center.y + rd)
            canvas.drawBitmap(centerAvatar, null, dest, null)
        }

        // A target queued before showingTargets became true is started here, because
        // addTargetBitmap only starts it right away once targets are showing.
        if(showingTargets){
            if (!animating) {
                val nextTarget = pendingTargets.peek()
                if (nextTarget != null) {
                    this.showTarget(nextTarget)
                }
            }
            drawTargets(canvas)
        }
    }

    /**
     * Small targets are drawn as colored dots; others are circle-cropped from their bitmap on
     * every frame. A label is drawn under each target.
     */
    private fun drawTargets(canvas: Canvas) {
        for (target in targets) {
            // Skipped while the render size rounds to 0 early in the reveal, but the label is
            // still drawn.
            if (target.getRenderSize().toInt() > 0) {
                // A small target is recognized only by its size matching mBitmapSizeSmall.
                if (target.size == mBitmapSizeSmall) {
                    centerPaint.color = smallTargetColor
                    canvas.drawCircle(target.point.x, target.point.y, target.getRenderSize() / 2, centerPaint)
                } else {
                    val xx: Bitmap = circleCrop(target.bitmap)
                    val dest = RectF(
                            target.point.x - target.getRenderSize() / 2, target.point.y - target.getRenderSize() / 2,
                            target.point.x + target.getRenderSize() / 2, target.point.y + target.getRenderSize() / 2
                    )
                    canvas.drawBitmap(xx, null, dest, if (target.visible) highlightTextPaint else null)
                }
            }
            val fontMetrics = textPaint.fontMetrics
            val top = fontMetrics.top //为基线到字体上边框的距离
            val bottom = fontMetrics.bottom //为基线到字体下边框的距离


            // The label baseline sits one line height below the target's full size, not its render
            // size, so labels do not move during the reveal.
            val textY = target.point.y + target.size / 2 + (bottom - top)
            canvas.drawText(ellipsize(target.content), target.point.x, textY, if (target.visible) highlightTextPaint else textPaint)
        }
    }

    /**
     * A string of 13 or more characters keeps its first 12 plus "...", so a 14-character label
     * prints as 12 characters and "..."; null gives an empty string.
     */
    private fun ellipsize(content: String?): String {
        if (content != null) {
            return if (content.length < 13) {
                content
            } else {
                content.substring(0, 12) + "..."
            }
        }
        return ""
    }

    /**
     * Draws an opaque circle the size of the shorter side, then draws the source with SRC_IN so
     * only pixels inside the circle remain. The source is drawn at the origin, so non-square
     * images keep their top-left square.
     */
    private fun circleCrop(source: Bitmap): Bitmap {
        val paint = Paint()
        paint.isAntiAlias = true
        val min = min(source.width, source.height)
        val r = min / 2
        val bm = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(bm)
        canvas.drawCircle(r.toFloat(), r.toFloat(), r.toFloat(), paint)
        // 设置图像重叠时的处理方式
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(source, 0f, 0f, paint)
        return bm
    }

    /**
     * Attributes are read by raw index into R.styleable.RadarView, so these indices must match the
     * order declared there; the literals are the defaults when an attribute is absent.
     */
    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.RadarView)
        this.centerRadius = array.getDimensionPixelOffset(2, 0).toFloat()
        this.strokeWidth = array.getDimensionPixelOffset(7, 5).toFloat()
        this.ringColor = array.getColor(6, Color.parseColor("#33367B"))
        this.textSize = array.getDimensionPixelOffset(13, DisplayUtils.spToPx(12)).toFloat()
        this.textColor = array.getColor(12, Color.parseColor("#99FFFFFF"))
        this.mBitmapSizeBig = array.getDimensionPixelOffset(9, DisplayUtils.dpToPxDefault(24f)).toFloat()
        this.mBitmapSizeMiddle = array.getDimensionPixelOffset(10, DisplayUtils.dpToPxDefault(20f)).toFloat()
        this.mBitmapSizeSmall = array.getDimensionPixelOffset(11, DisplayUtils.dpToPxDefault(6f)).toFloat()
        this.gradientColor = array.getColor(3, Color.parseColor("#32357A"))
        this.speed = array.getFloat(5, DEFAULT_SPEED)
        this.mShowAnimDuration = array.getInteger(4, 600).toLong()
        this.avatarPadding = array.getDimensionPixelOffset(1, 15).toFloat()
        this.centerColor = array.getColor(0, Color.parseColor("#33ffffff"))
        this.smallTargetColor = array.getColor(8, Color.parseColor("#609ae3"))
        sweepPaint.isAntiAlias = true
        sweepPaint.style = Paint.Style.FILL
        sweepPaint.isAntiAlias = true
        strokePaint.isAntiAlias = true
        strokePaint.strokeWidth = strokeWidth
        strokePaint.style = Paint.Style.STROKE
        whitePaint.isAntiAlias = true
        whitePaint.style = Paint.Style.STROKE
        whitePaint.color = Color.WHITE
        textPaint.isAntiAlias = true
        textPaint.textSize = textSize
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.color = textColor
        highlightTextPaint.isAntiAlias = true
        // Starts with zero size and full transparency so it draws nothing until a reveal animation
        // drives it.
        highlightTextPaint.textSize = 0f
        highlightTextPaint.textAlign = Paint.Align.CENTER
        highlightTextPaint.color = Color.parseColor("#00FFFFFF")
        fadePaint.isAntiAlias = true
        fadePaint.alpha = 0
        centerPaint.setAntiAlias(true)
        centerPaint.style = Paint.Style.FILL
    }

    /**
     * Replaces any pending callback and restarts its count. The count only advances while frames
     * are drawn with running true, and the callback runs inside onDraw.
     */
    fun runAfterSweep(runnable: Runnable, duration: Float) {
        this.callback = runnable
        hasCallback = true
        callbackDuration = duration
        callbackElapsed = 0F
    }

    /**
     * Decodes twice: first only the bounds, then with inSampleSize set to the shorter side divided
     * by the avatar diameter. A 1000 px image with centerRadius 92 and padding 15 gives 1000 / 154
     * = 6, which the decoder rounds down to 4. A missing file is ignored.
     */
    fun setCenterAvatar(file: File?) {
        if (file != null) {
            if (!file.exists()) {
                return
            }

            val opt = BitmapFactory.Options()
            opt.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, opt)
            val size = 2 * centerRadius - 2 * avatarPadding
            opt.inSampleSize = (min(opt.outWidth, opt.outHeight) / size).toInt()
            opt.inJustDecodeBounds = false
            setCenterAvatar(BitmapFactory.decodeFile(file.absolutePath, opt))
        }
    }

    /**
     * Stores a circle-cropped copy, which the next animation frame draws; null is ignored.
     */
    fun setCenterAvatar(bitmap: Bitmap?) {
        if (bitmap != null) {
            centerAvatar = circleCrop(bitmap)
        }
    }

    /**
     * Capped at 6; maxTargets is only the threshold for notifying mStatusListener.
     */
    fun setTargetSize(size: Int) {
        maxTargets = min(size, 6)
    }

    /**
     * Sampling is relative to the big target size; a missing file or a failed decode adds nothing.
     */
    fun addTarget(file: File?, content: String) {
        FriendiumLog.verbose("$logTag [addTarget] file exist:" + file?.exists())
        if (file != null) {
            if (!file.exists()) {
                return
            }
            val opt = BitmapFactory.Options()
            opt.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, opt)
            opt.inSampleSize = (min(opt.outWidth, opt.outHeight) / mBitmapSizeBig).toInt()
            opt.inJustDecodeBounds = false
            val bitmap = BitmapFactory.decodeFile(file.absolutePath, opt) ?: return
            addTargetBitmap(bitmap, content)
        }
    }

    fun setStatusListener(listener: StatusListener) {
        mStatusListener = listener
    }

    fun addTargetResource(resource: Int, content: String) {
        FriendiumLog.verbose("$logTag [addTarget] resource:$resource")
        if (resource == 0) {
            return
        }
        val bitmap = BitmapFactory.decodeResource(context.resources, resource)
        addTargetBitmap(bitmap, content)
    }

    /**
     * When no anchor is left, the target is dropped without notice. The target is started
     * immediately only if the queue was empty and targets are already showing. Otherwise it waits
     * for onDraw or for the previous animation's end handler to pick it up.
     */
    fun addTargetBitmap(bitmap: Bitmap, content: String) {
        val point = getNextPoint()
        if (point != null) {
            val target = Target(point, bitmap, content)
            target.size = getNextSize()
            FriendiumLog.verbose("$logTag [addTarget] getNextSize:" + target.size)

            // 队列中只有一个target时，开始显示动画
            if (pendingTargets.peek() != null) {
                pendingTargets.add(target)
            } else {
                pendingTargets.add(target)
                if (showingTargets) {
                    showTarget(target)
                }
            }
        }
    }

    /**
     * The animator grows the highlight text size up to textSize, while its fraction drives the
     * target's alpha and the label's alpha.
     */
    private fun showTarget(target: Target) {
        FriendiumLog.verbose("$logTag [showTarget]...")
        targets.add(target)
        val textAnim = ValueAnimator.ofFloat(textSize)
        textAnim!!.duration = mShowAnimDuration
        textAnim!!.addUpdateListener { animation ->
            highlightTextPaint.setTextSize(animation!!.animatedValue as Float)
            // The fraction is scaled to 0..153 as two hex digits, so 0.05 gives "#07FFFFFF" and
            // the end gives "#99FFFFFF".
            var color = (animation!!.animatedFraction * 153).toInt().toString(16)
            color = "#" + (if (1 == color.length) "0$color" else color) + "FFFFFF"
            highlightTextPaint.color = Color.parseColor(color)
            target.alpha = animation!!.animatedFraction
            fadePaint.alpha = (animation!!.animatedFraction * 255).toInt()
        }
        textAnim!!.addListener(object : AnimatorListenerAdapter() {
            // Resets the highlight paint, removes the finished target from the queue head and
            // chains to the next target. Calling showTarget from here keeps animating true across
            // the whole chain.
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                highlightTextPaint.setTextSize(0f)
                highlightTextPaint.color = Color.parseColor("#00FFFFFF")
                target.visible = false
                pendingTargets.poll()
                val nextTarget = pendingTargets.peek()
                if (nextTarget != null) {
                    showTarget(nextTarget)
                } else {
                    if (targets.size >= maxTargets) {
                        mStatusListener?.onTargetCountChanged(targets.size)
                    }
                    animating = false
                }
            }
        })
        textAnim!!.start()
        animating = true
    }

    /**
     * Multiplied into the rotation angle, so 1 turns clockwise and -1 turns counterclockwise from
     * the next frame on.
     */
    fun setDirection(@RADAR_DIRECTION direction: Int) {
        this.direction = direction
    }

    /**
     * Out-of-range values are ignored; resetAnchors makes every anchor available again, including
     * ones already holding targets.
     */
    fun setSpeed(speed: Float) {
        // speed取值范围为0 ~ 1
        if (speed > 1 || speed < 0) {
            return
        }
        this.speed = speed
        resetAnchors()
    }

}
