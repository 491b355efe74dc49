package com.cyvabex.im.meet.view;

import android.graphics.PointF;

/**
 * One bubble of BubbleCloud: it rises from its start point, bent by the control point, to its end
 * point, where the cloud gathers; then on past the second control point to the exit point. Alpha,
 * delay (frames before it moves) and speed (signed: the way it sways) are its own.
 */
public class BubbleCircle {

    private final PointF startPoint;
    private final PointF controlPoint;
    private final PointF endPoint;
    private final PointF exitControlPoint;
    private final PointF exitPoint;
    private final float baseRadius;
    private final int delay;
    private final float speed;
    private PointF center;
    private float radius;
    private int alpha;

    public BubbleCircle(PointF startPoint, PointF controlPoint, PointF endPoint, PointF exitControlPoint,
                        PointF exitPoint, float radius, int alpha, int delay, float speed) {
        this.startPoint = startPoint;
        this.controlPoint = controlPoint;
        this.endPoint = endPoint;
        this.exitControlPoint = exitControlPoint;
        this.exitPoint = exitPoint;
        this.baseRadius = radius;
        this.radius = radius;
        this.alpha = alpha;
        this.delay = delay;
        this.speed = speed;
        this.center = new PointF(startPoint.x, startPoint.y);
    }

    public PointF getStartPoint() {
        return startPoint;
    }

    public PointF getControlPoint() {
        return controlPoint;
    }

    public PointF getEndPoint() {
        return endPoint;
    }

    public PointF getExitControlPoint() {
        return exitControlPoint;
    }

    public PointF getExitPoint() {
        return exitPoint;
    }

    public PointF getCenter() {
        return center;
    }

    public void setCenter(PointF center) {
        this.center = center;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getBaseRadius() {
        return baseRadius;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getDelay() {
        return delay;
    }

    public float getSpeed() {
        return speed;
    }
}
