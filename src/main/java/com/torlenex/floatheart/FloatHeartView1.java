/*
 * Shows a tag icon and floats heart images upward along random cubic Bézier curves. The
 * constructors read sizes, drawables, curve ranges and duration from styled attributes, then
 * inflate a layout that holds the icon and a FrameLayout container. Each addHeart call loads a
 * drawable, adds a new ImageView to the container, and runs a path, fade and rotation animation
 * together, removing the image when the set ends. dismiss clears the container and hides the view
 * after two seconds. onMeasure and onLayout size and place direct children by their margins.
 */
package com.torlenex.floatheart;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import java.util.Random;

public class FloatHeartView1 extends RelativeLayout{
    private FrameLayout container;
    private Context context;
    private ImageView iconView;
    /**
     * They are overwritten on every heart, so they hold only the most recent heart's curve.
     */
    private float startX = 0, startY = 0, endX = 0, endY = 0, control1X = 0, control1Y = 0, control2X = 0, control2Y = 0;//贝塞尔曲线的各个控制点

    /**
     * Both are replaced by random values on every heart before they are read, so the initial 500
     * and 200 are never used.
     */
    private float animHeight = 500f, animWidth = 200;//曲线高度
    /**
     * Shared scratch buffer for getPosTan across all running hearts; each update writes it and
     * reads it back at once.
     */
    private float[] position = new float[2];
    private int tagIconWidth,tagIconHeight;
    private Drawable tagIconSrc;
    private int floatIconWidth,floatIconHeight;
    private Drawable floatIconSrc;
    /**
     * Sizes are in pixels after conversion; animDuration is in milliseconds, as passed to
     * setDuration.
     */
    private int animMaxWidth,animMinWidth,animMaxHeight,animMinHeight,animDuration;

    public FloatHeartView1(Context context) {
        this(context, null);
    }

    /**
     * All constructors end in the three-argument one, which reads the styled attributes; missing
     * attributes fall back to the defaults below.
     */
    public FloatHeartView1(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatHeartView1(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.FloatHeartViewAttr, defStyleAttr, 0);
        //宽高
        tagIconWidth = (int) typedArray.getDimension(R.styleable.FloatHeartViewAttr_tagIconWidth, dp2px(context,30));
        tagIconHeight = (int) typedArray.getDimension(R.styleable.FloatHeartViewAttr_tagIconHeight, dp2px(context,30));
        //drawable
        tagIconSrc = typedArray.getDrawable(R.styleable.FloatHeartViewAttr_tagIconSrc);

        //宽高
        floatIconWidth = (int) typedArray.getDimension(R.styleable.FloatHeartViewAttr_floatIconWidth, dp2px(context,30));
        floatIconHeight = (int) typedArray.getDimension(R.styleable.FloatHeartViewAttr_floatIconHeight, dp2px(context,30));
        //drawable
        floatIconSrc = typedArray.getDrawable(R.styleable.FloatHeartViewAttr_floatIconSrc);


        // 高度和宽度
        animMaxWidth = (int) typedArray.getDimension(R.styleable.FloatHeartViewAttr_animMaxWidth, dp2px(context,-80));
        animMinWidth = (int) typedArray.getDimension(R.styleable.FloatHeartViewAttr_animMinWidth, dp2px(context,150));
        animMaxHeight = (int) typedArray.getDimension(R.styleable.FloatHeartViewAttr_animMaxHeight, dp2px(context,333));
        animMinHeight = (int) typedArray.getDimension(R.styleable.FloatHeartViewAttr_animMinHeight, dp2px(context,233));

        // 动画时长
        animDuration = typedArray.getInteger(R.styleable.FloatHeartViewAttr_animDuration, 1500);
        // Recycled before initView, which uses only the fields copied out above.
        typedArray.recycle();
        initView(context);
    }
    private void initView(Context context) {
        this.context = context;
        // Inflating with this as root and attach set to true makes the layout's views children of
        // this view, so findViewById below finds them.
        LayoutInflater.from(context).inflate(R.layout.float_heart_view_customtitle,this,true);
        iconView = (ImageView) findViewById(R.id.iv);

        iconView.setImageDrawable(tagIconSrc);

        // The cast requires the icon's parent in the inflated layout to be a FrameLayout. The tag
        // size replaces whatever size the layout gave it.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iconView.getLayoutParams();
        lp.width = tagIconWidth;
        lp.height = tagIconHeight;
        iconView.setLayoutParams(lp);
        container = (FrameLayout) findViewById(R.id.rl);
    }

    public void addHeart(int resId){
        Drawable drawable = loadDrawable(resId);
        animateHeart(drawable);
    }

    private void animateHeart(Drawable drawable) {
        int heartWidth=floatIconWidth;
        int heartHeight=floatIconHeight;

        //设置属性动画的图片Path的坐标
        int intance = animMaxWidth;
        int max = animMinWidth;
        Random random = new Random();
        // Picks the swing width from animMaxWidth up to below animMinWidth. At density 1.0 the
        // defaults are -79 (dp2px truncates -79.5) and 150. nextInt(150) gives 0..149, modulo 230
        // leaves that unchanged, and adding -79 gives -79..70.
        intance = random.nextInt(max) % (max - intance + 1) + intance;
        animWidth = intance;

        intance = animMinHeight;
        max = animMaxHeight;
        Random r = new Random();
        // Same formula for the height. With 233 and 333 at density 1.0, nextInt(333) gives 0..332,
        // modulo 101 gives 0..100, so the height is 233..333. animMaxHeight must be positive or
        // nextInt throws.
        intance = r.nextInt(max) % (max - intance + 1) + intance;
        animHeight = intance;
        int he = random.nextInt(30);//随机生成0-29的int值

        //生成运动图片
        final ImageView heart = new ImageView(context);
        heart.setImageDrawable(drawable);
        // 设置与漂浮图像相同的布局参数
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(heartWidth,heartHeight);
        params.width = heartWidth;
        params.height = heartHeight;
        // Each heart is a new child of the container, so several hearts can be in flight at once.
        container.addView(heart, params);

        //设置贝塞尔曲线的起点、终点和控制点
        int[] location = new int[2];
        container.getLocationInWindow(location);

        // startX falls in 150..getWidth()-191, or is 150 when the width is 341 px or less.
        // For example, 1080 px gives 150..889.
        startX = random.nextInt(Math.max(1, getWidth() - 340)) + 150;
        // The heart starts one heart height above the container's top and ends animHeight plus
        // that height below it. For example, a 30 px heart with animHeight 300 gives startY -30
        // and endY 330.
        startY = 0 - heartHeight;
        endX = startX;
        endY =0+ animHeight - startY;
        // The control points sit left and then right of the start by animWidth, at 3/8 and 5/8 of
        // animHeight, which makes an S-shaped path. With animHeight 300 they are at y 112.5 and
        // 187.5, and a negative animWidth mirrors the S.
        control1X = startX - animWidth;
        control1Y = animHeight * 3 / 8;
        control2X = startX + animWidth;
        control2Y = animHeight * 5/ 8;


        //生成贝塞尔曲线动画
        Path path = new Path();
        path.moveTo(startX, startY);//起始点
        //设置贝塞尔曲线的点
        path.cubicTo(control1X, control1Y, control2X, control2Y, endX, endY);
        // PathMeasure gives the curve's length, so the animator runs over distance along the path
        // rather than over time alone.
        final PathMeasure pathMeasure = new PathMeasure(path, false);

        //生成组合动画
        AnimatorSet heartAnimalSet = new AnimatorSet();
        //播放路径动画
        ValueAnimator animator = ValueAnimator.ofFloat(0, pathMeasure.getLength());
        //播放旋转动画
        ObjectAnimator rotateAnimation;
        // Even he rotates to he + 45 degrees and odd he to -45 - he, except multiples of 5, which
        // turn only 5 degrees either way. For example, he = 12 ends at 57, 7 at -52, 10 at 5 and
        // 15 at -5.
        if (he % 2 == 0) {
            //随机旋转角度
            rotateAnimation = ObjectAnimator.ofFloat(heart, "rotation", 0f, he % 5 != 0 ? he + 45 :5);
        } else {
            rotateAnimation = ObjectAnimator.ofFloat(heart, "rotation", 0f, he % 5 != 0 ? -45 - he :-5);
        }
        rotateAnimation.setInterpolator(new AccelerateInterpolator());
        //播放透明动画
        ObjectAnimator disappear = ObjectAnimator.ofFloat(heart, "alpha", 1.0f, 0.7f);
        //设置插值器
        animator.setInterpolator(new AccelerateInterpolator());
        disappear.setInterpolator(new AccelerateInterpolator());

        //在贝塞尔曲线运动中更新图片坐标
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                //获取当前动画对应关键帧中的位置，根据位置获得点的坐标
                pathMeasure.getPosTan(value, position, null);

                // These are translations from the heart's own place in the container, which is its
                // top-left corner because the FrameLayout params set no gravity.
                heart.setTranslationX(position[0]);
                heart.setTranslationY(position[1]);
            }
        });
        //设置播放动画
        heartAnimalSet.play(animator).with(disappear).with(rotateAnimation);
        //时长
        heartAnimalSet.setDuration(animDuration);
        // 开始
        heartAnimalSet.start();
        heartAnimalSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                //动画完成后，移除图片资源
                container.removeView(heart);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    //加载图片资源，取本地资源的方式
    public Drawable loadDrawable(int resource) {
        // AppCompatResources is used so vector drawables also load on older platform versions. It
        // relies on the context set in initView.
        return AppCompatResources.getDrawable(context,resource);
    }
    /**
     * 测量自定义view，这里是算出宽高
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int needWidth = 0;
        int needHeight = 0;

        //测量孩子
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // Children are treated as a 2x2 grid. For width, indices 0 and 1 form the first row and 2
        // and 3 the second; for height, 0 and 2 form one column and 1 and 3 the other. Any child
        // beyond index 3 adds nothing to the size.
        int count = getChildCount();
        int lineWith1 = 0;//线条宽度
        int lineWith2 = 0;
        int lineHeight1 = 0;
        int lineHeight2 = 0;
        // 开始计算了
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();//不要使用getWidth方法
            int height = child.getMeasuredHeight();//不要使用getHeight方法

            // The cast requires every child to carry margin layout params.
            MarginLayoutParams mlp = (MarginLayoutParams) child.getLayoutParams();
            if (i == 0 || i == 1) {
                lineWith1 += width + mlp.leftMargin + mlp.rightMargin;
            }
            if (i == 2 || i == 3) {
                lineWith2 += width + mlp.leftMargin + mlp.rightMargin;
            }
            if (i == 0 || i == 2) {
                lineHeight1 += height + mlp.topMargin + mlp.bottomMargin;
            }
            if (i == 1 || i == 3) {
                lineHeight2 += height + mlp.topMargin + mlp.bottomMargin;
            }
        }

        needWidth = Math.max(lineWith1, lineWith2);
        needHeight = Math.max(lineHeight1, lineHeight2);
        // Only an EXACTLY spec is taken as given. AT_MOST and UNSPECIFIED both get the computed
        // size, even when it exceeds an AT_MOST limit.
        setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? widthSize : needWidth,
                heightMode == MeasureSpec.EXACTLY ? heightSize : needHeight);

    }

    /**
     * 布局，这里是把子view设置好上下左右的大小
     * @param changed
     * @param l
     * @param t
     * @param r
     * @param b
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // 布局每一个Item
        int count = getChildCount();
        // Each child is placed at its own left and top margins from this view's top-left corner,
        // so children overlap. Placement depends only on margins and measured size, not on the
        // bounds passed in.
        int left = 0, right = 0, top = 0, bottom = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            //测量宽高
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();

            //边距
            MarginLayoutParams mlp = (MarginLayoutParams) child.getLayoutParams();
            left = mlp.leftMargin;
            top = mlp.topMargin;
            right = left + width;
            bottom = top + height;

            //设置布局
            child.layout(left, top, right, bottom);
        }
    }

    public static int dp2px(Context context,float dp) {
        // Adding 0.5 before truncation rounds positive results to the nearest pixel: 30 dp at
        // density 2.75 is 82.5 + 0.5, giving 83. Negative results truncate toward zero instead, so
        // -80 at density 1.0 gives -79.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 停留2秒后隐藏。并清除动画视图内容
     * @param targetView
     */
    public void dismiss(final View targetView){
        // Runs once after 2000 ms on this view's message queue. This view is hidden only when
        // container exists, while targetView is hidden either way.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(container!=null){
                    container.removeAllViews();
                    FloatHeartView1.this.setVisibility(GONE);
                }
                if(targetView!=null){
                    targetView.setVisibility(GONE);
                }
            }
        },2000);
    }

}
