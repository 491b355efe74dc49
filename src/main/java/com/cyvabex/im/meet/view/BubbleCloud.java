/*
 * Draws five translucent, horizontally shaded circles at fixed positions computed from the display
 * density. Construction runs init, which sets up the paint and gradient colours and then calls
 * createCircles. createCircles builds the bubbles and passes them to setCircleBeen, which runs
 * updatePositions to give every bubble its center and radius. onDraw then paints whatever list is
 * current and builds a fresh gradient per bubble from its center and radius, so centers must be
 * set before the first draw. pathMeasures is rebuilt alongside circles, with one entry per bubble
 * at the same index.
 */
package com.cyvabex.im.meet.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.cyvabex.im.R;
import com.cyvabex.im.meet.bottle2.BezierUtils;
import com.cyvabex.im.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class BubbleCloud extends View {

    private ValueAnimator animator;
    private int[] gradientColors = new int[2];
    private float[] gradientPositions = new float[2];
    private Paint bubblePaint;
    private Paint outlinePaint = new Paint();
    private List<BubbleCircle> circles = new ArrayList<>();
    /**
     * Radius in raw pixels, not dp, of the small orbit path built around each end point in
     * updatePositions. It is also how far that path's center is shifted left of the end point.
     */
    private int circleRadius = 16;
    /**
     * Kept parallel to circles: entry i is the measured orbit of circle i, rebuilt from scratch on
     * each updatePositions call.
     */
    private List<PathMeasure> pathMeasures = new ArrayList<>();

    public BubbleCloud(Context context) {
        super(context);
        init();
    }

    public BubbleCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BubbleCloud(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public List<BubbleCircle> getCircleBeen() {
        return this.circles;
    }

    /**
     * Replaces the whole list and immediately recomputes centers and radii from it, so every
     * element needs a non-null end point. An empty list leaves nothing to draw.
     */
    public void setCircleBeen(List<BubbleCircle> circleBeen) {
        this.circles = circleBeen;
        updatePositions();
    }

    private void init() {
        initPaint();
        initColors();

        outlinePaint.setColor(Color.BLUE);
        for (int i = 0; i < this.circles.size(); i++) {
            BubbleCircle c = this.circles.get(i);
            PointF p = BezierUtils.quadraticPoint(1,
                    c.getStartPoint(),
                    c.getControlPoint(),
                    c.getEndPoint());
            this.circles.get(i).setCenter(p);
            c.setAlpha(100);
        }
        createCircles();
    }

    // Builds the five bubbles from their path points, sized relative to the 320dp layout.
    private void createCircles() {

        // Every coordinate below is derived from w, r and h. For example, if w is 640 px and 8dp
        // is 16 px, then r is 656 and h is 320. The first bubble's start point is then (-164,
        // 533.3), its pc1 is (318, 384) and its radius is 656/3.5 ≈ 187.4.
        int w = DisplayUtils.dpToPx(getContext(), 320);
        int r = DisplayUtils.dpToPx(getContext(), 8)+w;

        int h = DisplayUtils.dpToPx(getContext(), 160);

        PointF p;
        PointF pc1;
        PointF pc2;
        PointF pc3;
        PointF pc4;

        BubbleCircle c1;
        BubbleCircle c2;
        BubbleCircle c3;
        BubbleCircle c4;
        BubbleCircle c5;


        // Several terms use int arithmetic before conversion, such as -r/4, r/3 and w*3/5, so they
        // truncate toward zero; r/3 with r = 656 gives 218, not 218.67. Only the terms divided by
        // a double literal keep fractions.
        p = new PointF(-r/4, (float) (w/1.2));
        pc1 = new PointF(r/2-10, w*3/5);
        pc2 = new PointF((float) (r/2.08), (float) (w/2.3));
        pc3 = new PointF(r/3, h-10);
        pc4 = new PointF(r/4, (float) (-w/5.3));
        // All five bubbles share the radius r/3.5. The trailing integers grow from bubble to
        // bubble, and the last argument alternates between 0.08 and -0.08.
        c1 = new BubbleCircle(p,pc1,pc2,pc3,pc4,(float) (r/3.5), 40, 5, 0.08f);

        p = new PointF(-r/2, (float) (w/0.9));
        pc1 = new PointF(r/2+15, w*3/4);
        pc2 = new PointF((float) (r/1.96), (float) (w/2.3));
        pc3 = new PointF((float) (r/1.9), h);
        pc4 = new PointF((float) (r/1.5), (float) (-w/5.6));
        c2 = new BubbleCircle(p,pc1,pc2,pc3,pc4,(float) (r/3.5), 60, 10, -0.08f);

        p = new PointF((float) (r/1.2), (float) (w/0.9));
        pc1 = new PointF(r/2, w*3/4);
        pc2 = new PointF((float) (r/2.08), (float) (w/2.3));
        pc3 = new PointF(r*10/13, h-20);
        pc4 = new PointF(r/2, (float) (-w/5.8));
        c3 = new BubbleCircle(p,pc1,pc2,pc3,pc4,(float) (r/3.5),80, 20, 0.08f);

        p = new PointF((float) (r/0.8), w);
        pc1 = new PointF(r/2-15, w*2/3);
        pc2 = new PointF((float) (r/1.95), (float) (w/2.2));
        pc3 = new PointF(r*11/14, h+10);
        pc4 = new PointF((float) (r/1.1), (float) (-w/6.4));
        c4 = new BubbleCircle(p,pc1,pc2,pc3,pc4,(float) (r/3.5),100, 30, -0.08f);

        p = new PointF((float) (r/1.2), (float) (w/1.1));
        pc1 = new PointF(r/2+20, w*3/7);
        pc2 = new PointF((float) (r/1.88), (float) (w/2.2));
        pc3 = new PointF(r*10/14, h+10);
        pc4 = new PointF((float) (r/1.1), (float) (-w/6.4));

        c5 = new BubbleCircle(p,pc1,pc2,pc3,pc4,(float) (r/3.5),130, 40, 0.08f);

        List<BubbleCircle> circles = new ArrayList<>();
        circles.add(c1);
        circles.add(c2);
        circles.add(c3);
        circles.add(c4);
        circles.add(c5);

        // Going through the setter instead of assigning the field makes updatePositions run, which
        // is what first sets each bubble's center and radius.
        setCircleBeen(circles);
    }


    /**
     * Two gradient stops used by createShader. Positions 0 and 1 put the first colour at the left
     * end of each bubble's diameter and the second at the right end.
     */
    private void initColors() {
        gradientColors[0] = getResources().getColor(R.color.white_90_transparent);
        gradientColors[1] = getResources().getColor(R.color.white);

        gradientPositions[0] = 0;
        gradientPositions[1] = 1;
    }

    private void initPaint() {
        bubblePaint = new Paint();
        bubblePaint.setStrokeWidth(5);
        bubblePaint.setStyle(Paint.Style.FILL);
        // This alpha is overwritten with each bubble's own alpha before every drawCircle in
        // onDraw.
        bubblePaint.setAlpha(60);
        bubblePaint.setAntiAlias(true);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        // Both branches draw the same way. Only the idle branch skips bubbles that are null or
        // have no center yet; the animating branch assumes every center is set.
        if(animator != null && animator.isStarted()) {
            if(circles != null) {
                for (BubbleCircle b : getCircleBeen()) {
                    // The shader is rebuilt for each bubble because the gradient's endpoints
                    // follow that bubble's center and radius. The paint is shared, so both shader
                    // and alpha must be reset before each drawCircle.
                    bubblePaint.setShader(createShader(b));
                    bubblePaint.setAlpha(b.getAlpha());
                    canvas.drawCircle(b.getCenter().x, b.getCenter().y, b.getRadius(), bubblePaint);
                }
            }
        } else {
            if(circles != null) {
                for (BubbleCircle b : getCircleBeen()) {
                    if (b != null && b.getCenter() != null) {
                        bubblePaint.setShader(createShader(b));
                        bubblePaint.setAlpha(b.getAlpha());
                        canvas.drawCircle(b.getCenter().x, b.getCenter().y, b.getRadius(), bubblePaint);
                    }
                }
            }
        }
    }

    /**
     * Horizontal gradient across the circle's diameter at its center height. For example, center
     * (100, 50) with radius 20 runs from x = 80 to x = 120.
     */
    private Shader createShader(BubbleCircle b) {
        return new LinearGradient(b.getCenter().x-b.getRadius(), b.getCenter().y, b.getCenter().x+b.getRadius(), b.getCenter().y,
                gradientColors, gradientPositions, Shader.TileMode.MIRROR);
    }


    // Places each circle on a small circular path around its end point, alternating direction.
    private void updatePositions() {
        float[] pos = new float[2];
        float[] tan = new float[2];

        // Cleared first so that indexes stay aligned with circles when the list is replaced.
        pathMeasures.clear();
        for(int i = 0; i < circles.size(); i++) {
            Path path = new Path();
            // Each orbit is centered circleRadius to the left of the end point, so its rightmost
            // point is the end point itself. Even indexes run counter-clockwise and odd ones
            // clockwise, so neighbouring bubbles are offset in opposite directions along their
            // orbits.
            if(i%2==0) {
                path.addCircle(circles.get(i).getEndPoint().x - circleRadius, circles.get(i).getEndPoint().y, circleRadius, Path.Direction.CCW);
            } else {
                path.addCircle(circles.get(i).getEndPoint().x - circleRadius, circles.get(i).getEndPoint().y, circleRadius, Path.Direction.CW);
            }
            PathMeasure pathMeasure = new PathMeasure();
            // Passing true measures the full closed contour; with a 16 px radius the length is
            // about 2π·16 ≈ 100.5 px.
            pathMeasure.setPath(path, true);
            pathMeasures.add(pathMeasure);
        }

        for(int i = 0; i < circles.size(); i++) {
            // Samples the point 0.4% along each orbit, about 0.4 px of arc for a 16 px radius, so
            // the bubble sits right beside where the contour begins. pos receives that point; tan
            // is filled but not read afterwards.
            pathMeasures.get(i).getPosTan(pathMeasures.get(i).getLength() * 0.004f, pos, tan);
            circles.get(i).setCenter(new PointF(pos[0], pos[1]));
            // Each time positions are recomputed, the radius is reset to the base radius.
            circles.get(i).setRadius((float) circles.get(i).getBaseRadius());
        }
    }
}
