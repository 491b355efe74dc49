/*
 * Plays a zoom transition for a GIF view: on entry the image grows from an origin rectangle, given
 * in screen coordinates, to a rectangle that fits the view width and is centred vertically, and on
 * exit it shrinks back. Callers set the origin with setOriginView and the animation flag before
 * the layout step posted from onAttachedToWindow runs, because startAnimation returns early
 * without an origin. Both directions run through animateBetween, whose updates store
 * mCurrentViewPoint, report progress to the ZoomListener and trigger redraws. onDraw then paints
 * the drawable inside that rectangle, and the hosting ViewImageActivity is told to finish when an
 * exit ends.
 */
package com.cyvabex.im.base.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import com.cyvabex.im.camera.alpha.ZoomListener
import com.cyvabex.im.camera.gallery.ViewImageActivity
import com.cyvabex.im.camera.gallery.ViewPoint
import com.cyvabex.im.camera.gallery.ViewPointEvaluator
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.util.DisplayUtils
import pl.droidsonroids.gif.GifImageView
import kotlin.math.sqrt

open class SketchGifImageView(context: Context, attrs: AttributeSet?=null) : GifImageView(context, attrs) {
    val TAG = "[SketchGifImageView] "
    /**
     * Intrinsic size of the drawable, read after layout; getEndViewPoint uses the ratio of the two
     * to size the target rectangle.
     */
    private var drawableWidth = 0f
    private var drawableHeight = 0f

    /**
     * The start point holds the origin rectangle and the end point holds the fitted target, cached
     * after its first computation. The current point is the interpolated rectangle that
     * drawCurrentFrame paints.
     */
    var mStartViewPoint : ViewPoint? = null
    var mCurrentViewPoint : ViewPoint? = null
    var mEndViewPoint : ViewPoint? = null

    private var viewWidth = 0f
    private var viewHeight = 0f
    /**
     * Set only by the first setOriginView call; without it entry is skipped and exit is handed to
     * the activity.
     */
    private var hasOriginInfo = false
    private var isAnimating = false
    /**
     * Stays true once any animation has begun, so onDraw switches from normal drawing to
     * rectangle-based drawing for good.
     */
    private var animationStarted = false
    /**
     * Direction flag read by the update listener to invert progress and by onDraw to choose the
     * drawing path.
     */
    private var isEntering = true

    //是否设置动画
    private var showAnimationEnable = false

    private val enterDuration = 200
    private val exitDuration = 200
    /**
     * Duration of the running animation, also the divisor for the progress percent.
     */
    private var currentDuration = enterDuration

    var screenSize : Point? = null
    var animator : ValueAnimator? = null

    private var alphaChangeListener :ZoomListener?=null

    private var touchSlop = 0

    init {
        screenSize = DisplayUtils.getRealScreenSize(context)
        //触屏检查
        val configuration = ViewConfiguration.get(context)
        touchSlop = configuration.scaledTouchSlop
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Posted so width and height are read after layout; reading them directly here would give
        // 0 and skip the entry animation.
        post {
            viewWidth = width.toFloat()
            viewHeight = height.toFloat()

            if (drawable == null){
                drawableWidth = 0f
            }else{
                drawableWidth = drawable.minimumWidth.toFloat()
            }
            if (drawable == null){
                drawableHeight = 0f
            }else{
                drawableHeight = drawable.minimumHeight.toFloat()
            }
            FriendiumLog.verbose(TAG + " [onAttachedToWindow] width:"+viewWidth+"  height:"+viewHeight)
            //宽高有效时才开始动画
            if(viewWidth != 0f && viewHeight!=0f){
                startAnimation()
            }
        }
    }

    /**
     * The guards run in order, and the origin rectangle is converted to view coordinates before
     * the animation flag is checked. Because of that order, a later exit shrinks towards the
     * converted rectangle even when no entry animation played.
     */
    private fun startAnimation(){
        FriendiumLog.verbose(TAG + "[startAnimation] mFlagHasOriginInfo : $hasOriginInfo mFlagShowAnimationEnable:$showAnimationEnable  mFlagIsAnimationing:$isAnimating  getVisibility:$visibility")
        if (!hasOriginInfo) return
        if(visibility == View.GONE) return
        if(isAnimating) return

        //将起始位置换算到当前view的坐标
        val rect = mStartViewPoint!!.rect
        // This conversion treats the view as centred on the screen. For example, a screen 1080
        // wide and a view 1000 wide give widthDiff 40, so an origin left of 200 becomes 160. The
        // conversion changes the origin rect in place.
        val widthDiff = ((screenSize!!.x - viewWidth)/2).toInt()
        rect.left -= widthDiff
        rect.right -= widthDiff

        val heightDiff = ((screenSize!!.y - viewHeight)/2).toInt()
        rect.top -= heightDiff
        rect.bottom -= heightDiff

        if (!showAnimationEnable) return

        FriendiumLog.verbose(TAG + "[startAnimation] start viewPoint:$mStartViewPoint")
        FriendiumLog.verbose(TAG + "[startAnimation] end viewPoint:${getEndViewPoint()}")

        //入场动画
        isEntering = true
        animateBetween(mStartViewPoint!!, getEndViewPoint(), false)
    }

    /**
     * Fits the image to the full view width and keeps its aspect ratio. For example, a view of
     * 1080x1920 and a 500x250 drawable give a ratio of 2, a height of 540 and a top of
     * (1920-540)/2 = 690, so the target is (0,690,1080,1230).
     */
    private fun getEndViewPoint(): ViewPoint {
        FriendiumLog.verbose(TAG + "[getEndViewPoint] view width:$viewWidth  height:$viewHeight")
        if(mEndViewPoint==null){
            val newWidth = viewWidth
            val imageRatio = drawableWidth * 1.0f / drawableHeight
            val newHeight = viewWidth / imageRatio
            var topEmptyHeight = (viewHeight - newHeight) / 2
            // An image taller than the view is pinned to the top and not centred, so it extends
            // below the bottom edge.
            if (topEmptyHeight < 0) {
                topEmptyHeight = 0f
            }
            val leftEmptyWidth = 0f
            var targetRect = Rect()
            targetRect.left = leftEmptyWidth.toInt()
            targetRect.top = topEmptyHeight.toInt()
            targetRect.right = targetRect.left + newWidth.toInt()
            targetRect.bottom = targetRect.top + newHeight.toInt()
            mEndViewPoint = ViewPoint(targetRect)
        }
        return mEndViewPoint!!
    }

    /**
     * This is the exit path. It does nothing while an animation is running, and it cannot be
     * interrupted once started.
     */
    private fun moveToPoint() {
        FriendiumLog.verbose(TAG + "[moveToPoint] mFlagHasOriginInfo:$hasOriginInfo mFlagIsAnimationing:$isAnimating  getVisibility:"+visibility)
        //如果已经开始了动画,则不管了
        if (isAnimating) return
        if(visibility == View.GONE) return

        if(!hasOriginInfo){
            if(context is ViewImageActivity){
                (context as ViewImageActivity).animateExit()
            }
            return
        }

        //出场动画
        isEntering = false
        FriendiumLog.verbose(TAG + "[moveToPoint] start: viewPoint:${getEndViewPoint()}")
        FriendiumLog.verbose(TAG + "[moveToPoint] end: viewPoint:$mStartViewPoint")
        animateBetween(getEndViewPoint(), mStartViewPoint!!, true)
    }

    /**
     * Drives both directions: the evaluator interpolates between the two rectangles, and
     * finishOnEnd decides whether the activity is closed when the animation ends.
     */
    private fun animateBetween(startPoint: ViewPoint, endPoint: ViewPoint, finishOnEnd: Boolean) {
        cancelAnimator()
        animator = ValueAnimator.ofObject(ViewPointEvaluator(), startPoint, endPoint).apply {
            interpolator = DecelerateInterpolator()
            addUpdateListener { animation ->
                mCurrentViewPoint = animation.animatedValue as ViewPoint
                // Progress here is linear in elapsed time, clamped to the duration, and not
                // interpolated. Entering at 100 ms of 200 gives 0.5, and exiting the value is
                // inverted so it runs from 1 down to 0.
                val playTime = animation.currentPlayTime
                val calcTime = if(playTime > currentDuration) currentDuration.toLong() else playTime
                var percent = calcTime* 1.0f / currentDuration
                if(!isEntering) percent = 1-percent

                alphaChangeListener?.onZoom(percent, isEntering)
                postInvalidate()
            }
            addListener(object :AnimatorListenerAdapter(){
                // Cancelling an earlier animator also reaches this callback and clears
                // isAnimating. animateBetween sets the flag back to true after start, so the new
                // run stays marked.
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    isAnimating = false
                    if (finishOnEnd) {
                        if(context is ViewImageActivity){
                            (context as ViewImageActivity).exitActivity()
                        }
                    }
                }
            })
            // The duration must be assigned here, before start(), so the update listener divides
            // by the same value the animator runs for.
            currentDuration = if (isEntering) enterDuration else exitDuration
            duration = currentDuration.toLong()
            start()
        }
        isAnimating = true
        animationStarted = true
    }

    private fun cancelAnimator() {
        animator?.cancel()
    }

    fun setAlphaChangeListener(l: ZoomListener) {
        alphaChangeListener = l
    }

    fun restoreAlpha() {
        //将透明度恢复为1
        alphaChangeListener?.onZoom(1.0f, true)
    }

    fun checkAndExit(){
        FriendiumLog.verbose(TAG+"[checkAndExit]")
        moveToPoint()
    }

    fun setShowAnimationEnable(enable: Boolean) {
        showAnimationEnable = enable
    }

    /**
     * Later calls are ignored, so the origin cannot be replaced once recorded.
     */
    fun setOriginView(viewPoint : ViewPoint){
        if(hasOriginInfo){
            return
        }
        FriendiumLog.verbose(TAG + "[setOriginView] viewpoint:$viewPoint")
        mStartViewPoint = viewPoint
        hasOriginInfo = true
    }

    override fun onDraw(canvas: Canvas) {
        FriendiumLog.verbose(TAG + " [onDraw] isOn Animationing  currentViewPoint:$mCurrentViewPoint")

        if(visibility == View.GONE) return

        //如果打开动画,没有开始绘制，则不应该有任何内容
        if (showAnimationEnable && !animationStarted) {
            return
        }

        // Before any animation the GIF draws normally. After one starts, and always when exiting,
        // it is drawn at mCurrentViewPoint.
        if (isEntering) {
            if(animationStarted){
                drawCurrentFrame(canvas)
            }else{
                super.onDraw(canvas)
            }
        } else {
            drawCurrentFrame(canvas)
        }
    }

    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Fills the whole view with colour 0, then moves the canvas to the rectangle's top-left
     * corner. The drawable's bounds are resized to the rectangle, so the image is scaled into it.
     */
    private fun drawCurrentFrame(canvas: Canvas) {
        val drawable= drawable ?: return

        paint.color = 0
        //消除原来的
        canvas.drawRect(0f, 0f, viewWidth, viewHeight, paint)
        //设置目标
        canvas.save()
        val rectLeft = mCurrentViewPoint!!.rect.left.toFloat()
        canvas.translate(rectLeft, mCurrentViewPoint!!.rect.top.toFloat())
        drawable.setBounds(0, 0, mCurrentViewPoint!!.width, mCurrentViewPoint!!.height)

        drawable.draw(canvas)
        canvas.restore()
    }

    /**
     * Only drawables implementing Animatable are stopped; exceptions are printed and ignored.
     */
    fun stopGif() {
        val drawable = drawable
        if (drawable != null) {
            if (drawable is Animatable) {
                try {
                    (drawable as Animatable).stop()
                    FriendiumLog.warn("--GifImageView onDetachedFromWindow stop gif")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Returns true exactly when a non-null drawable implements Animatable.
     */
    fun isAnimatable() : Boolean {
        val drawable = drawable
        if (drawable != null) {
            if (drawable is Animatable) {
                try {
                    val animatable = drawable as Animatable
                    return true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return false
    }

    /**
     * Returns true only if start() was called on an Animatable drawable without throwing.
     */
    fun startGif() : Boolean {
        val drawable = drawable
        if (drawable != null) {
            if (drawable is Animatable) {
                try {
                    drawable.start()
                    return true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return false
    }

    //记录按下位置,用于判断是否移动
    private var touchDownX = 0f
    private var touchDownY = 0f
    /**
     * On touch down, the parent is blocked from intercepting the gesture. Once the finger moves at
     * least touchSlop from the down point, the parent is allowed to take it, so a drag can reach
     * the container. With a slop of 24, a move of dx 18 and dy 18 gives about 25.5 and releases
     * it.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        //按下时禁止父view拦截,移动超过touchSlop后再允许
        event?.let {
            when(it.actionMasked){
                MotionEvent.ACTION_DOWN -> {
                    touchDownX = it.getX(0)
                    touchDownY = it.getY(0)
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = it.getX(0)-touchDownX
                    val dy = it.getY(0)-touchDownY
                    val distance = sqrt(dx*dx+dy*dy)
                    if(distance>= touchSlop){
                        parent?.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
        }
        return super.onTouchEvent(event)
    }
}
