/*
 * Animates between two ViewPoints for a property animator by linear interpolation of left, top,
 * width and height, then derives right and bottom from them. evaluate casts its arguments and
 * delegates to interpolate.
 */
package com.cyvabex.im.camera.gallery;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

public class ViewPointEvaluator implements TypeEvaluator {

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        return interpolate(fraction, (ViewPoint) startValue, (ViewPoint) endValue);
    }

    /**
     * Both values need non-null Rects, because left and top are read straight from getRect.
     * Example: start left 0 width 100, end left 200 width 300, fraction 0.5 gives left 100, width
     * 200 and right 300. Results are truncated by the int cast, and the new point's cid is 0.
     */
    public ViewPoint interpolate(float fraction, ViewPoint startValue, ViewPoint endValue) {
        ViewPoint viewPoint = new ViewPoint(new Rect());
        int width = (int) (startValue.getWidth() + (endValue.getWidth() - startValue.getWidth()) * fraction);
        int height = (int) (startValue.getHeight() + (endValue.getHeight() - startValue.getHeight()) * fraction);
        viewPoint.getRect().left = (int) (startValue.getRect().left + (endValue.getRect().left - startValue.getRect().left) * fraction);
        viewPoint.getRect().top = (int) (startValue.getRect().top + (endValue.getRect().top - startValue.getRect().top) * fraction);
        // Right and bottom come from the interpolated size, not from interpolating the two ends'
        // right and bottom.
        viewPoint.getRect().right = viewPoint.getRect().left + width;
        viewPoint.getRect().bottom = viewPoint.getRect().top + height;
        return viewPoint;
    }
}
