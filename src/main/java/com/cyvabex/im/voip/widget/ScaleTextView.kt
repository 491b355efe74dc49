/*
 * FontTextView whose text is drawn scaled by mScale about its top center, so it grows evenly
 * sideways while the top edge stays put.
 */
package com.cyvabex.im.voip.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.cyvabex.im.base.views.FontTextView

class ScaleTextView : FontTextView {

    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    var mScale: Float = 1f

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas) {
        // With width 200 and scale 1.5, x 0 maps to 100 - 100*1.5 = -50.
        canvas?.scale(mScale, mScale, (viewWidth / 2).toFloat(), 0f)
        super.onDraw(canvas)
    }

    fun setScale(scale: Float) {
        mScale = scale
        invalidate()
    }
}
