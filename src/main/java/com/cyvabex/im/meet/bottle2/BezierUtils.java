/*
 * Evaluates a point on a quadratic Bezier curve: t=0 gives p0, t=1 gives p2, and t=0.5 gives
 * 0.25·p0 + 0.5·p1 + 0.25·p2; t is not clamped.
 */
package com.cyvabex.im.meet.bottle2;

import android.graphics.PointF;

public class BezierUtils {

    public static PointF quadraticPoint(float t, PointF p0, PointF p1, PointF p2){
        PointF resultF = new PointF();
        resultF.x = (float)(Math.pow(1 - t, 2) * p0.x + 2 * t * (1 - t) * p1.x + Math.pow(t, 2) * p2.x);
        resultF.y = (float)(Math.pow(1 - t, 2) * p0.y + 2 * t * (1 - t) * p1.y + Math.pow(t, 2) * p2.y);
        return resultF;
    }

}
