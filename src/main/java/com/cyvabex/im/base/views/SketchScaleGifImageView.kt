/*
 * Adds pinch zoom to the GIF view by scaling the view's own scaleX and scaleY within
 * mMinScale..mMaxScale. Every touch goes to a ScaleGestureDetector through an OnTouchListener that
 * returns true, so the view's onTouchEvent is not called for these events.
 */
package com.cyvabex.im.base.views

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

class SketchScaleGifImageView(context: Context, attrs: AttributeSet?) : SketchGifImageView(context, attrs), ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
    var mMinScale = 1.0f
    var mMiddleScale = 2.0f
    var mMaxScale = 5.0f

    var mScaleMatrix = Matrix()
    var mScaleGestureDetector: ScaleGestureDetector? = null
    init {
        mScaleGestureDetector = ScaleGestureDetector(context, this)
        setOnTouchListener(this)
    }
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event != null) mScaleGestureDetector?.onTouchEvent(event)
        return true
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        detector?.let {
            val scaleFactor = it.scaleFactor
            drawable?: return true

            val scale = scaleX
            // Zooming in is applied only below the maximum and zooming out only above the minimum.
            if (scale < mMaxScale && scaleFactor > 1.0f || scale > mMinScale && scaleFactor < 1.0f)
            {
                var newScaleFactor = scaleFactor
                // The factor is trimmed so the result lands exactly on a bound. For example, a
                // scale of 4 with a factor of 1.5 would give 6, so the factor becomes 1.25 and the
                // scale becomes 5.
                if (scale * newScaleFactor < mMinScale) { //如果结果小于最小缩放,则设置缩放到最小缩放
                    newScaleFactor = mMinScale / scale
                }
                if (scale * newScaleFactor > mMaxScale) { //如果大于最大缩放
                    newScaleFactor = mMaxScale / scale
                }
                scaleX = scale * newScaleFactor
                scaleY = scale * newScaleFactor
            }
        }

        // With true the detector consumes the event, so the next scaleFactor is measured from
        // this span and the applied scale does not compound.
        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {

    }
}
