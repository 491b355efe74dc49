/*
 * Shows a zoomable image and animates a separately held bitmap between a starting rectangle (given
 * to setOriginView) and a full-width, vertically centred target rectangle. The bind methods fill
 * that animation bitmap and its size fields. getEndViewPoint reads those sizes to compute the
 * target. Once the view is attached and has a non-zero size, a posted runnable starts the entry
 * animation. A ValueAnimator writes interpolated ViewPoints into mCurrentViewPoint, reports a
 * progress-based alpha to the ZoomListener and invalidates, so onDraw paints the clipped animation
 * bitmap instead of the normal image. The exit animation runs the same path in reverse; in
 * ViewImageActivity it closes the activity when it ends.
 */
package com.cyvabex.im.base.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.cyvabex.im.camera.alpha.CameraStateListener
import com.cyvabex.im.camera.alpha.ZoomListener
import com.cyvabex.im.camera.gallery.MultiImagePreviewActivity
import com.cyvabex.im.camera.gallery.ViewImageActivity
import com.cyvabex.im.camera.gallery.ViewPoint
import com.cyvabex.im.camera.gallery.ViewPointEvaluator
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.main.app.AppEnv
import com.cyvabex.im.util.AsyncExecutor
import com.cyvabex.im.util.DisplayUtils
import me.panpf.sketch.SketchImageView
import me.panpf.sketch.uri.AndroidResUriModel
import java.io.File

/**
 * 需Sketch 支持,此View 容纳的图片初始状态为水平居中填充view
 */
class SketchSampleImageView constructor(context: Context, attrs: AttributeSet? = null) : SketchImageView(context, attrs) {

    /** 原始图片绘制的起始坐标信息  */
    internal var mStartViewPoint: ViewPoint? = null
    /**
     * Written by every animator update and read by drawAnimatedBitmap; while it is null, nothing
     * is drawn in animation mode.
     */
    internal var mCurrentViewPoint: ViewPoint? = null
    /**
     * Computed lazily by getEndViewPoint and then cached; this class never clears it, so later
     * size changes do not move the target.
     */
    internal var mEndViewPoint: ViewPoint? = null

    /**
     * Only read in this class (by bindImageFiles); nothing here sets it to true.
     */
    var mFlagIsDecodingImg = false // 是否正在处理图像, 阻止重复调用

    /**
     * Captured once by the posted runnable in onAttachedToWindow and 0 until then, so earlier
     * getEndViewPoint calls would size the target from 0.
     */
    private var viewWidth = 0f
    private var viewHeight = 0f
    private var sizeMeasured = false

    /**
     * Used to recentre the start rectangle and as the size limit for small-file sampling.
     */
    internal var screenSize: Point? = null
    /**
     * Kept apart from the image the parent view shows; it is painted only in animation mode and is
     * dropped and reloaded if found recycled.
     */
    private var bitmap: Bitmap? = null // 动画Bitmap

    /**
     * Becomes true on the first setOriginView call and is never reset, so later origins are
     * ignored.
     */
    private var hasOriginInfo = false // 是否已赋予动画初始数据
    private var isAnimating = false
    private var showAnimationEnabled = false // 是否允许显示动画
    private var isMoving = false // a drag-down-to-close is under way: the pager takes the touches
    /**
     * Set when any animation starts and never cleared; while animation is enabled and this is
     * false, onDraw paints nothing, hiding the image until the entry animation begins.
     */
    private var animationStarted = false // 是否开始进入动画

    internal var animator: ValueAnimator? = null
    private var alphaChangeListener: ZoomListener? = null
    private var animationListener: CameraStateListener? = null
    val TAG = "[SketchSampleImageView] "

    // 进出动画默认时间设为200
    private var enterAnimation = true
    private var showAnimationTime = 200
    private val hideAnimationTime = 200
    /**
     * Divisor for the alpha progress; runAnimation sets it from the entry or exit time before
     * starting.
     */
    private var currentAnimationTime = showAnimationTime

    private var paint: Paint? = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Size of the animation source: decoded bounds, a passed-in bitmap or a resource. It gives the
     * aspect ratio for getEndViewPoint.
     */
    private var bitmapWidth = 0f
    private var bitmapHeight = 0f


    init {
        screenSize = DisplayUtils.getRealScreenSize(context)

        val options = options
        options.a(true)
        setZoomEnabled(true)
        // The scales object is installed before the later zoomer call; both calls are skipped when
        // zoomer is null.
        if (zoomer != null) {
            zoomer!!.a(ImageZoomScales())
        }

        if (zoomer != null) {
            zoomer!!.a(true)
        }

    }


    /**
     * Only the first origin counts. runEntryAnimation later shifts the rectangle read from it by
     * the screen/view offset.
     */
    fun setOriginView(viewPoint: ViewPoint) {
        if (hasOriginInfo) return

        FriendiumLog.v(TAG + "[setOriginView] viewpoint:" + viewPoint)
        this.mStartViewPoint = viewPoint
        hasOriginInfo = true
    }

    /**
     * Sets both fields, but runAnimation reassigns currentAnimationTime from showAnimationTime or
     * hideAnimationTime anyway.
     */
    fun setShowAnimationTime(time: Int) {
        this.showAnimationTime = time
        this.currentAnimationTime = time
    }

    fun setShowAnimationEnable(showAnimationEnable: Boolean) {
        this.showAnimationEnabled = showAnimationEnable
    }

    /**
     * This override of the parent's a() starts the exit animation.
     */
    override fun a() {
        runExitAnimation()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Posted so width and height reflect layout. If either is 0, the runnable returns without
        // setting sizeMeasured and is not reposted, so the entry animation does not start from
        // here.
        post(object : Runnable {
            override fun run() {
                if (sizeMeasured) return

                viewWidth = width.toFloat()
                viewHeight = height.toFloat()

                if (viewWidth == 0f || viewHeight == 0f) return

                sizeMeasured = true

                FriendiumLog.v(TAG + " [onAttachedToWindow] view mWidth:" + viewWidth + "  mHeight:" + viewHeight + "  image width:" +
                        (drawable?.intrinsicWidth) + " height:" + drawable?.intrinsicHeight)

                runEntryAnimation()
            }
        })

    }


    /**
     * 动画启动入口一为该VIEW 尺寸已认定
     */
    private fun runEntryAnimation() {
        FriendiumLog.v(TAG + "[startAnimation] mFlagHasOriginInfo : " + hasOriginInfo +
                "  mFlagShowAnimationEnable:" + showAnimationEnabled + "  mFlagIsAnimationing:" + isAnimating +
                "  getVisibility:" + visibility)

        // Each guard returns silently: no origin, view gone, or an animation already running.
        if(!hasOriginInfo) return

        if (visibility == View.GONE) return

        if (isAnimating) return

        val startVP = mStartViewPoint ?: return
        // 修改起始View坐标信息

        val startRect = startVP.rect
        startRect.left += ((screenSize!!.x - viewWidth) / 2).toInt()
        startRect.right += ((screenSize!!.x - viewWidth) / 2).toInt()
        startRect.top += ((screenSize!!.y - viewHeight) / 2).toInt()
        startRect.bottom += ((screenSize!!.y - viewHeight) / 2).toInt()

        if (!showAnimationEnabled) return

        FriendiumLog.v(TAG + "[startAnimation] start viewPoint:" + mStartViewPoint.toString())

        FriendiumLog.v(TAG + "[startAnimation] end viewPoint:" + getEndViewPoint().toString())

        enterAnimation = true

        // 启动进入动画
        runAnimation(startVP, getEndViewPoint(), false)
    }

    /**
     * With no origin rectangle there is nothing to shrink back to, so the hosting activity's own
     * exit is used instead.
     */
    private fun runExitAnimation() {
        val endVP: ViewPoint
        FriendiumLog.v(TAG + "[moveToPoint] mFlagHasOriginInfo:" + hasOriginInfo + "  getVisibility:" + visibility)
        if (visibility == View.GONE) return

        if (!hasOriginInfo) {
            // 图片预览
            val context = context
            if (context is ViewImageActivity) {
                context.animateExit()
            }
            if (context is MultiImagePreviewActivity) {
                context.dismissWithAnimation()
            }
            return
        }

        // false makes onDraw always paint the animation bitmap and makes the update listener
        // invert alpha.
        enterAnimation = false

        FriendiumLog.v(TAG + "[moveToPoint] start: viewPoint:" + getEndViewPoint())
        FriendiumLog.v(TAG + "[moveToPoint] end: viewPoint:" + mStartViewPoint)

        endVP = getEndViewPoint()

        // The same endpoints as the entry animation, swapped, so the image returns to the origin
        // rectangle.
        runAnimation(endVP, mStartViewPoint!!, true)
    }

    /** 执行动画 */
    @Synchronized
    private fun runAnimation(from: ViewPoint, to: ViewPoint, exitOnEnd: Boolean) {
        // Together with @Synchronized this keeps one animation at a time; a second call while one
        // runs is dropped, not queued.
        if (isAnimating) return

        animationStarted = true

        // Cancelling an earlier animator still fires its onAnimationEnd, which clears isAnimating
        // and calls the state listener.
        cancelAnimator()

        animator = ValueAnimator.ofObject(ViewPointEvaluator(), from, to)
        animator!!.interpolator = DecelerateInterpolator()
        (animator as ValueAnimator).addUpdateListener { animation ->
            this@SketchSampleImageView.mCurrentViewPoint = animation.animatedValue as ViewPoint
            val currentTime = animation.currentPlayTime

            // Linear time progress, clamped to 1. Example: 200 ms duration at 50 ms gives 0.25,
            // which becomes 0.75 when exiting, so the backdrop fades in on entry and out on exit.
            var alpha = ((if (currentTime > currentAnimationTime) currentAnimationTime.toLong() else currentTime) * 1.0f / currentAnimationTime)
            if (!enterAnimation) {
                alpha = 1 - alpha
            }

            if (alphaChangeListener != null) {
                alphaChangeListener!!.onZoom(alpha, enterAnimation)
            }

            // postInvalidate lets onDraw repaint with the new mCurrentViewPoint.
            this@SketchSampleImageView.postInvalidate()
        }

        (animator as ValueAnimator).addListener(object : AnimatorListenerAdapter() {
            // This also runs after cancel(), since Animator.cancel ends the animation; exitOnEnd
            // then still closes ViewImageActivity.
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                isAnimating = false
                // 归位动画时可能有返回动作, 当动画结束时需要确保已退出VIEW
                val context = context
                if (exitOnEnd && context is ViewImageActivity) {
                    context.exitActivity()
                }

                // onStart marks the end of the entry animation and onStop the end of the exit
                // animation.
                if (enterAnimation) {
                    if (animationListener != null) {
                        animationListener!!.onStart()
                    }
                } else {
                    if (animationListener != null) {
                        animationListener!!.onStop()
                    }
                }
            }
        })

        // The update listener reads currentAnimationTime when it runs, so assigning it here, after
        // the listeners, still affects the alpha math.
        currentAnimationTime = if (enterAnimation) showAnimationTime else hideAnimationTime
        (animator as ValueAnimator).duration = currentAnimationTime.toLong()
        (animator as ValueAnimator).start()
        // onDraw checks this flag to choose the animation bitmap during entry.
        isAnimating = true
        FriendiumLog.v(TAG + " start animation...")
    }

    private fun cancelAnimator() {
        if (animator != null) {
            animator!!.cancel()
        }
    }

    fun setAnimationListener(listener: CameraStateListener) {
        this.animationListener = listener
    }

    fun setAlphaChangeListener(l: ZoomListener) {
        this.alphaChangeListener = l
    }

    /**
     * Reports full opacity as an entry state, as if an entry animation had finished.
     */
    fun resetAlpha() {
        if (alphaChangeListener != null) {
            alphaChangeListener!!.onZoom(1.0f, true)
        }
    }


    /**
     * Example: bitmap 1000x500 in view 1080x1920 gives ratio 2, height 540, top 690, so the rect
     * is (0,690,1080,1230). A 500x2000 image gives height 4320 and a negative top clamped to 0, so
     * the rect runs past the view bottom.
     */
    private fun getEndViewPoint(): ViewPoint {
        FriendiumLog.v(TAG + " [getEndViewPoint] bitmap:" + bitmap +
                " mBitmapWidth:" + bitmapWidth + " mBitmapHeight:" + bitmapHeight)

        if (mEndViewPoint == null) {

            val imageAspectRatio = bitmapWidth * 1.0f / bitmapHeight

            var imageDrawWidth = viewWidth // 按比例计算缩放后的宽、高
            var imageDrawHeight = imageDrawWidth / imageAspectRatio

            var startX = 0f
            var startY = (viewHeight - imageDrawHeight) / 2 // 确保图片垂直居中
            if (startY < 0) {
                startY = 0f
            }

            val rect = Rect()
            rect.left = startX.toInt()
            rect.top = startY.toInt()
            rect.right = (rect.left + imageDrawWidth).toInt()
            rect.bottom = (rect.top + imageDrawHeight).toInt()

            mEndViewPoint = ViewPoint(rect)
        }

        return mEndViewPoint as ViewPoint
    }


    override fun onDraw(canvas: Canvas) {
        if (visibility == View.GONE) return

        // This keeps the normal image hidden from attach until the entry animation sets
        // animationStarted.
        if (showAnimationEnabled && !animationStarted) return

        // After the entry animation the normal image is drawn again. In exit mode the animation
        // bitmap stays even after the animator ends, so the last frame remains.
        if (enterAnimation) {
            // 当进入动画已经启动时，屏蔽图像原始Draw事件, 由置换图像Draw击发
            if (isAnimating) {
                drawAnimatedBitmap(canvas)
            } else {
                FriendiumLog.v(TAG + " [onDraw] super ondraw...")
                super.onDraw(canvas)
            }
        } else {
            drawAnimatedBitmap(canvas)
        }
    }

    /**
     * The bitmap is scaled keeping its aspect ratio: landscape fills the rect height, portrait
     * fills its width, and the overflow is centred and clipped. Example: 2000x1000 into a 300x200
     * rect draws 400x200, deltaX 100, shifted left by 50 and trimmed 50 on each side.
     */
    private fun drawAnimatedBitmap(canvas: Canvas) {
        val currentVP: ViewPoint? = this.mCurrentViewPoint
        if (currentVP != null) {
            canvas.save()
            val bitmap = this.bitmap
            if (bitmap != null) {
                if (paint != null) {
                    paint!!.color = Color.TRANSPARENT
                }

                // A transparent colour under the default SRC_OVER mode leaves existing pixels
                // unchanged.
                canvas.drawRect( 0f, 0f, viewWidth, viewHeight, paint!!)

                val imageAspectRatio = bitmap.width *1.0f / bitmap.height
                var currentImageDrawWidth: Float
                var currentImageDrawHeight: Float

                if (bitmap.width > bitmap.height) {
                    currentImageDrawHeight = currentVP.height.toFloat()
                    currentImageDrawWidth = currentImageDrawHeight * imageAspectRatio
                } else {
                    currentImageDrawWidth = currentVP.width.toFloat()
                    currentImageDrawHeight = currentImageDrawWidth / imageAspectRatio
                }

                // 计算当前尺寸Rect 与当前动画设置的Rect 差值
                val deltaX = 1.0f * (currentImageDrawWidth - currentVP.width)
                val deltaY = 1.0f * (currentImageDrawHeight - currentVP.height)

                // 计算当前view 与当前动画点的差值
                canvas.clipRect(currentVP.rect)
                canvas.translate(currentVP.rect.left - deltaX / 2,
                        currentVP.rect.top - deltaY / 2)

                // 按当前GC 计算依据重新赋予尺寸
                val sourceRect = Rect(0, 0, bitmap.width, bitmap.height)
                val destRect = Rect(0, 0, currentImageDrawWidth.toInt(), currentImageDrawHeight.toInt())
                // The source rect is the whole bitmap, so all of it is scaled into destRect at the
                // translated origin.
                if(!bitmap.isRecycled) canvas.drawBitmap(this.bitmap!!, sourceRect, destRect, null)
            }
            canvas.restore()
        }
    }

    /**
     * Treats the given bitmap as the animation bitmap, with no separate animation file.
     */
    @Synchronized
    fun bindImage(file: File?, bitmap: Bitmap?) {
        bindImageFiles(file, null, bitmap)
    }

    /**
     * Loads an animation bitmap only when none is usable. With animation enabled it decodes on the
     * calling thread, so the bitmap is ready before the entry animation. With only origin info it
     * decodes on AsyncExecutor. Otherwise no animation bitmap is made. The file path always goes
     * to b afterwards.
     */
    @Synchronized
    fun bindImageFiles(file: File?, animationFile: File?, animationBitmap: Bitmap?) {
        FriendiumLog.v(TAG + " [bindImage] bitmap:" + this.bitmap + " animationBitmap:" + animationBitmap +
            " mFlagShowAnimationEnable:" + this.showAnimationEnabled + "  mFlagHasOriginInfo:" + this.hasOriginInfo)

        FriendiumLog.v(TAG + " [bindImage] filePath:"+file?.absolutePath+"  animationFile:"+animationFile?.absolutePath)

        // A recycled bitmap cannot be drawn, so it is dropped to allow a fresh load.
        if (this.bitmap != null && this.bitmap!!.isRecycled) {
            this.bitmap = null
        }

        if (this.bitmap == null && !mFlagIsDecodingImg) {
            if (file == null || !file.exists()) {
                FriendiumLog.v(TAG + " [bindImage] file not exist:"+file)
                return
            }
            // 有动画且已指定启动动画展示功能, 直接使用动画尺寸
            if (showAnimationEnabled) {
                setBitmapFromFiles(file, animationFile, animationBitmap)
            }else if (hasOriginInfo) {
                AsyncExecutor.submitTask(object : Runnable {
                    override fun run() {
                        setBitmapFromFiles(file, animationFile, animationBitmap)
                    }
                })
            }

            b(file.absolutePath)
        }else{
            FriendiumLog.v(TAG + " [bindImage] bitmap is not null or is Decoding...bitmap:" + this.bitmap)
        }
    }

    /**
     * Sources are tried in order: a usable passed-in bitmap, then the animation file, then the
     * main file. A later source is used only while bitmap is still null.
     */
    private fun setBitmapFromFiles(file: File, animationFile: File?, animationBitmap: Bitmap?) {
        if (animationBitmap != null && !animationBitmap.isRecycled) {
            this.bitmap = animationBitmap
            this.bitmapWidth = animationBitmap.width.toFloat()
            this.bitmapHeight = animationBitmap.height.toFloat()

            if (bitmapWidth > bitmapHeight) {
                if (zoomer != null) {
                    zoomer!!.a(false)
                }
            }

        }

        if (this.bitmap == null && animationFile != null && animationFile.exists()) {
            this.bitmap = decodeAnimationBitmap(animationFile)
        }

        if (this.bitmap == null) {
            this.bitmap = decodeAnimationBitmap(file)
        }
    }


    /**
     * A bounds-only pass reads the pixel size without allocating pixels. The sample size is then
     * chosen from the file's byte length, and the second pass decodes for real.
     */
    private fun decodeAnimationBitmap(file: File): Bitmap? {
        var bitmap: Bitmap?
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, options)
        this.bitmapWidth = options.outWidth.toFloat()
        this.bitmapHeight = options.outHeight.toFloat()

        if (bitmapWidth > bitmapHeight) {
            if (zoomer != null) {
                zoomer!!.a(false)
            }
        }

        // Files under 1 MB are sampled against the screen size. Files of 1–3 MB are decoded at 1/8
        // and larger ones at 1/16 of width and height, whatever their pixel size.
        if (file.length() < 1 * 1024 * 1024) {
            options.inSampleSize = calculateInSampleSize(options, screenSize!!.x, screenSize!!.y)
        } else if (file.length() >= 1 * 1024 * 1024 && file.length() < 3 * 1024 * 1024 ) {
            options.inSampleSize = 8
        } else {
            options.inSampleSize = 16
        }
        options.inJustDecodeBounds = false

        var decodeTime = System.currentTimeMillis()
        // Returns null if the file cannot be decoded, which lets setBitmapFromFiles fall through
        // to its next source.
        bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
        decodeTime = System.currentTimeMillis() - decodeTime

        FriendiumLog.v(TAG + " [decodeAnimationBitmap] file:" + file.absolutePath
                + "  inSampleSize:" + options.inSampleSize + " cost:" + decodeTime)

        return bitmap
    }

    /**
     * Decodes the full resource on the calling thread and uses it as the animation bitmap; the
     * parent view gets the resource URI instead.
     */
    fun bindResource(resourceId: Int) {
        val context = AppEnv.getAppContext()
        bitmap = BitmapFactory.decodeResource(context.resources,
                resourceId)

        this.bitmapWidth = bitmap!!.width.toFloat()
        this.bitmapHeight = bitmap!!.height.toFloat()

        if (bitmapWidth > bitmapHeight) {
            if (zoomer != null) {
                zoomer!!.a(false)
            }
        }

        val resUri = AndroidResUriModel.makeUri(AppEnv.getAppContext().packageName, resourceId)

        b(resUri)
    }

    /**
     * Only the bounds are read here to record the size; no animation bitmap is made. With
     * animation enabled, full opacity is reported straight away.
     */
    @Synchronized
    fun bindFile(file: File?) {
        FriendiumLog.v(TAG + " [bindImage] filePath:" + file?.absolutePath)
        if (file == null || !file.exists()) return

        if (this.showAnimationEnabled) {
            if (alphaChangeListener != null) {
                alphaChangeListener!!.onZoom(1.0f, true)
            }
        }

        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true

        BitmapFactory.decodeFile(file.absolutePath, options)
        this.bitmapWidth = options.outWidth.toFloat()
        this.bitmapHeight = options.outHeight.toFloat()

        if (bitmapWidth > bitmapHeight) {
            if (zoomer != null) {
                zoomer!!.a(false)
            }
        }

        b(file.absolutePath)
    }

    /**
     * The frame is extracted on AsyncExecutor, and setImageBitmap is posted back to the view's
     * thread. Any exception is only logged, and a null frame sets nothing.
     */
    fun bindVideo(filePath: String?) {
        FriendiumLog.v(TAG + " [bindVideo] start to show video cover...filePath:"+filePath)
        if (!TextUtils.isEmpty(filePath) && File(filePath).exists()) {
            AsyncExecutor.submitTask(object : Runnable {
                override fun run() {
                    try {
                        val mediaMetadataRetriever = MediaMetadataRetriever()
                        mediaMetadataRetriever.setDataSource(filePath)
                        // getFrameAtTime() with no arguments returns a representative frame chosen
                        // by the retriever.
                        val bitmap = mediaMetadataRetriever.frameAtTime
                        if (bitmap != null) {
                            post(object : Runnable {
                                override fun run() {
                                    setImageBitmap(bitmap)
                                }
                            })
                        }

                    } catch (e: Exception) {
                        FriendiumLog.e(TAG + " [bindVideo] get video cover failed...")
                    }

                }
            })
        }else{
            FriendiumLog.v(TAG + " [bindVideo] video file does not exist!!!")
        }

    }

    /**
     * Returns a power of two, 1 when the image already fits. Example: 8000x6000 against 1080x2340
     * gives halves 4000 and 3000; the loop steps to 2, then stops because 1500 is not above 2340.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, maxWidth: Int, maxHeight: Int): Int {
        // 原始图片的高宽
        val height = options.outHeight
        val width = options.outWidth
        // 计算采样大小
        var inSampleSize = 1
        if (height > maxHeight || width > maxWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            // 计算最大的inSampleSize值，该值是2的幂次方
            while (halfHeight / inSampleSize > maxHeight && halfWidth / inSampleSize > maxWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Reports true when there is no zoomer.
     */
    fun isZoomFit(): Boolean {
        if (zoomer != null) {
            return zoomer!!.q()
        }
        return true
    }

    /**
     * Always false when zoomer is null; otherwise the result comes only from the zoomer queries
     * below.
     */
    fun isScrolledToEdge(isDown: Boolean): Boolean {
        var flag = false
        if (zoomer != null) {
            FriendiumLog.v(TAG + " ver ScrollEdge "+zoomer!!.g()+" isDown:"+isDown)
            if (isDown && (zoomer!!.g() == 0 || zoomer!!.f() == 0)) {
                return false
            }else if (zoomer!!.d() || zoomer!!.e()) {
                flag = true
            }
        }
        return flag
    }


    fun setIsMoving(moving: Boolean) {
        isMoving = moving
    }

    /**
     * While moving, this returns false without calling the parent handler, so the event goes back
     * up the view hierarchy.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return !isMoving && super.onTouchEvent(event)
    }
}
