/*
 * Draws the span's drawable vertically centred on the text line instead of on the baseline or
 * bottom. The line's middle is the average of the baseline-relative ascent and descent, and half
 * the drawable's bounds bottom is subtracted from it.
 */
package com.cyvabex.im.base.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 纵向平分drawable，显示在中间
 */
public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Drawable b, int align) {
        super(b, align);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        canvas.save();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Example: y=100, ascent=-30, descent=10 gives (10+200-30)/2 = 90, and a bounds bottom of
        // 20 gives an offset of 80.
        int offset = (fm.descent + y + y + fm.ascent) / 2 -  drawable.getBounds().bottom/2;
        canvas.translate(x, offset);
        drawable.draw(canvas);
        canvas.restore();
    }
}
