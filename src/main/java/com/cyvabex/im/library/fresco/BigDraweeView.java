/*
 * Full-screen zoomable image view built on SubsamplingScaleImageView that can animate from a
 * thumbnail's on-screen rectangle into the fitted full image. A caller gives the start rectangle
 * through setOriginView, enables the animation, and loads content through displayFile,
 * displayBitmap or the deprecated setImage, which also record the image size and a sampled bitmap.
 * On attach, a posted size check starts the transition. Each animator frame stores an interpolated
 * ViewPoint, which onDraw uses to paint the sampled bitmap over a black background, and passes an
 * alpha fraction to the ZoomListener. A DraweeHolder with a progress bar is attached and detached
 * alongside the view.
 */
package com.cyvabex.im.library.fresco;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeHolder;
import com.cyvabex.im.camera.alpha.CameraStateListener;
import com.cyvabex.im.camera.alpha.ZoomListener;
import com.cyvabex.im.camera.gallery.GalleryData;
import com.cyvabex.im.camera.gallery.ViewImageActivity;
import com.cyvabex.im.camera.gallery.ViewPoint;
import com.cyvabex.im.camera.gallery.ViewPointEvaluator;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.DisplayUtils;

import java.io.File;

public class BigDraweeView extends SubsamplingScaleImageView {

    //view宽度
    private float viewWidth;
    //view高度
    private float viewHeight;

    /**
     * Start rectangle of the transition, set once through setOriginView; endViewPoint is computed
     * lazily by getEndViewPoint and then reused.
     */
    ViewPoint originViewPoint;
    ViewPoint endViewPoint;

    //当前状态viewPoint
    ViewPoint currentViewPoint;

    //过渡动画
    ValueAnimator transitionAnimator;

    //真实原图
    private float imageWidth;
    private float imageHeight;
    /**
     * Downsampled image used only by drawOriginImage during the transition; it can be null after a
     * failed decode, and then only the canvas translation happens.
     */
    private Bitmap bitmap;

    /**
     * Shared by drawOriginImage; onDraw uses its own fresh black Paint for the backdrop.
     */
    private Paint paint;

    //############### 数据加载 & 动作情况控制 ################
    //是否已加载图片
    private boolean hasBitmapLoaded = false;
    //是否有原始视图数据
    private boolean hasOriginInfo = false;

    //是否有动画执行中
    private boolean isAnimating = false;

    //是否处于全屏状态
    private boolean isFullState = true;

    //是否支持进入动画
    private boolean showAnimationEnabled = false;
    //动画持续时间
    private int animationDuration = 200;

    private CameraStateListener animationListener;
    private ZoomListener alphaChangeListener;

    /**
     * Fresco holder whose hierarchy shows a progress bar; its attach state follows the view's
     * window and temporary-detach callbacks.
     */
    private DraweeHolder<GenericDraweeHierarchy> draweeHolder;
    /**
     * Real screen size in pixels, used to shift the origin rectangle into view coordinates.
     */
    Point screenSize;

    public BigDraweeView(Context context) {
        super(context);
        initView(context);
    }

    public BigDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        FriendiumLog.verbose("[BigDraweeView] [initView] @" + Integer.toHexString(hashCode()));
        // Both constructors funnel here, and the holder is created only once.
        if (draweeHolder == null) {
            draweeHolder = DraweeHolder.create(new GenericDraweeHierarchyBuilder(getResources()).setProgressBarImage(new ProgressBarDrawable()).build(), context);
        }
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        screenSize = DisplayUtils.getRealScreenSize(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching the holder lets Fresco release its controller while the view is off screen.
        draweeHolder.onDetach();
    }

    public void setShowAnimationEnable(boolean flag){
        this.showAnimationEnabled = flag;
    }

    public void setOriginView(ViewPoint originViewPoint){
        // Only the first origin is kept; later calls return without changing originViewPoint.
        if(hasOriginInfo) {
            return;
        }
        FriendiumLog.verbose("[BigDraweeView] [setOriginView] viewpoint:" + originViewPoint);
        this.originViewPoint = originViewPoint;
        hasOriginInfo = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(getVisibility() == GONE) {
            return;
        }
        // In full state the library draws its tiles first; while a transition runs, a black
        // rectangle hides them and the sampled bitmap is drawn at the animated rectangle instead.
        if (isFullState) {
            super.onDraw(canvas);
            if(isAnimating && currentViewPoint != null) {
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                canvas.drawRect(0, 0, viewWidth, viewHeight,paint);
                drawOriginImage(canvas);
            }
        } else {
            drawOriginImage(canvas);
        }
    }

    /**
     * 绘制静态切换的原图
     */
    private void drawOriginImage(Canvas canvas) {
        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0, 0, viewWidth, viewHeight,paint);

        canvas.save();

        // Moves the origin to the animated rectangle's corner so the destination rect can start at
        // 0,0.
        canvas.translate(currentViewPoint.getRect().left,currentViewPoint.getRect().top);

        if(bitmap != null){
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            Rect dstRect = new Rect(0,0,currentViewPoint.getWidth(), currentViewPoint.getHeight());
            Rect srcRect = new Rect(0,0 , bitmap.getWidth(), bitmap.getHeight());

            // The whole bitmap is stretched into the current rectangle's width and height, so the
            // aspect ratio follows the rectangle, not the bitmap.
            canvas.drawBitmap(bitmap, srcRect, dstRect,null);
        }
        canvas.restore();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FriendiumLog.verbose("[BigDraweeView] [onAttachedToWindow] thisView:"+Integer.toHexString(hashCode()));
        draweeHolder.onAttach();
        // Posting defers the size read until queued layout work has run; at attach time getWidth
        // and getHeight can still be 0.
        post(() -> onViewSizeReady());
    }

    /**
     * viewSize准备就绪
     */
    private void onViewSizeReady() {
        viewWidth = getWidth();
        viewHeight = getHeight();
        // With no measured size there is no end rectangle to animate toward, so the transition is
        // skipped.
        if(viewWidth == 0 || viewHeight ==0){
            return;
        }
        startAnimation();
    }

    /**
     * 开始执行初始动画
     */
    private void startAnimation() {
        FriendiumLog.verbose("[BigDraweeView] [startAnimation] mFlagHasOriginInfo : " + hasOriginInfo + " mFlagShowAnimationEnable:" + showAnimationEnabled + "  mFlagIsAnimationing:" + isAnimating+"  getVisibility:"+getVisibility());
        // A missing origin, a GONE view or a running transition each end the call before any
        // offset is applied.
        if(!hasOriginInfo){
            return;
        }

        if(getVisibility() == GONE){
            return;
        }

        if(isAnimating){
            return;
        }

        Rect rect = originViewPoint.getRect();
        //裁切原点转换
        float leftOffset = (screenSize.x - viewWidth)/2.0f;
        rect.left += leftOffset;
        rect.right += leftOffset;
        float topOffset = (screenSize.y - viewHeight)/2.0f;
        rect.top += topOffset;
        rect.bottom += topOffset;

        if(!showAnimationEnabled){
            return;
        }
        FriendiumLog.verbose("[BigDraweeView] [startAnimation] start viewPoint:" + originViewPoint.toString());
        FriendiumLog.verbose("[BigDraweeView] [startAnimation] end viewPoint:" + getEndViewPoint().toString());

        isFullState = true;
        startTransition(originViewPoint, getEndViewPoint(),false);
    }

    /**
     * 根据view高度和view宽度以及bitmap宽高，计算图片在imageView内的终点位置大小
     */
    private ViewPoint getEndViewPoint() {
        FriendiumLog.verbose("[BigDraweeView] [getEndViewPoint] view width:"+viewWidth + "  height:" + viewHeight + "  thisView:" + Integer.toHexString(hashCode()));
        // Computed from the first measured size and image size, then reused. The image is fit to
        // the full view width and centered vertically. A 1080x1920 view with a 2000x1000 image
        // gives ratio 2, height 540, top 690 and rect (0,690,1080,1230). For a 1000x4000 image the
        // height is 4320, top is clamped to 0 and the rect extends past the view bottom.
        if (endViewPoint == null) {
            float endWidth = viewWidth;
            float endHeight = viewHeight;

            float imageWHScale = imageWidth*1.0f / imageHeight;
            float targetHeight = endWidth / imageWHScale;
            float top = (endHeight - targetHeight)/2f;
            if(top < 0){
                top = 0;
            }

            Rect endRect = new Rect();
            endRect.left = (int)0;
            endRect.top = (int)top;
            endRect.right = (int)(endRect.left+endWidth);
            endRect.bottom = (int)(endRect.top+targetHeight);
            endViewPoint = new ViewPoint(endRect);
        }
        return endViewPoint;
    }


    /**
     * 执行过渡动画
     */
    private void startTransition(ViewPoint startPoint, ViewPoint endPoint,boolean isEnd) {
        // Canceling a running animator fires its end callback, which clears isAnimating and
        // notifies the listener before the new animator starts.
        cancelAnimation();
        transitionAnimator = ValueAnimator.ofObject(new ViewPointEvaluator(), startPoint, endPoint);
        transitionAnimator.setInterpolator(new DecelerateInterpolator());
        // Each frame stores the ViewPoint produced by ViewPointEvaluator and triggers a redraw.
        transitionAnimator.addUpdateListener(animation -> onTransitionUpdate(animation));
        transitionAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isAnimating = false;
                // isEnd marks a closing transition; once the animation ends, it finishes the
                // hosting ViewImageActivity.
                if(isEnd && (getContext() instanceof ViewImageActivity)) {
                    ((ViewImageActivity)getContext()).exitActivity();
                }
                if(animationListener != null) {
                    // The listener gets onStart after a transition into full state and onStop
                    // otherwise.
                    if(isFullState) {
                        animationListener.onStart();
                    } else {
                        animationListener.onStop();
                    }
                }
            }
        });
        animationDuration = isFullState ? 200 : 200;
        transitionAnimator.setDuration(animationDuration);
        transitionAnimator.start();
        // Only the end listener clears this again; while it is true, startAnimation returns early
        // and onDraw paints the overlay.
        isAnimating = true;
    }

    /**
     * 过渡动画更新事件
     */
    private void onTransitionUpdate(ValueAnimator animation) {
        currentViewPoint = (ViewPoint) animation.getAnimatedValue();
        //执行背景渐变动画
        long time = animation.getCurrentPlayTime();

        // Play time is clamped to the duration so the fraction stays within 0..1. At 100 ms of 200
        // it is 0.5 either way; at 150 ms it is 0.75 in full state and 0.25 otherwise.
        time = time > animationDuration ? animationDuration : time;
        float result = time * 1.0f / animationDuration;
        result = isFullState ? result : 1-result;
        if (alphaChangeListener != null) {
            alphaChangeListener.onZoom(result, isFullState);
        }
        //重绘
        postInvalidate();
    }

    /**
     * 取消动画
     */
    private void cancelAnimation() {
        if (transitionAnimator != null) {
            transitionAnimator.cancel();
        }
    }

    /**
     * 动画状态监听
     */
    public void setAnimationListener(CameraStateListener listener) {
        this.animationListener = listener;
    }


    /**
     * 动画alpha变化
     */
    public void setAlphaChangeListener(ZoomListener listener) {
        this.alphaChangeListener = listener;
    }


    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
        super.verifyDrawable(who);
        // The superclass result is ignored and only the Fresco hierarchy's top drawable counts, so
        // invalidations from that drawable, such as progress updates, redraw this view.
        return who == draweeHolder.getHierarchy().getTopLevelDrawable();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        // Temporary detach and reattach drive the holder the same way as window detach and attach.
        draweeHolder.onDetach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        draweeHolder.onAttach();
    }

    /**
     * 根据图片地址及本地缓存文件加载并显示图像
     */
    @Deprecated
    public void setImage(ImageOptions op) {
        // Returns early without a URI. The bitmap callback and the file lookups each display only
        // while hasBitmapLoaded is false, so the first source marked as shown blocks the later
        // ones.
        if (op.getUri() == null) return;
        FrescoUtils.loadBitmap(op.localPath, op.url, new UriLoadCallback<Bitmap>() {
            @Override
            public void onSuccess(Uri uri, Bitmap bitmap) {
                FriendiumLog.warn("ViewImageAdapter loadImageBitmap onSuccess bitmap = " + (bitmap == null? "null" : bitmap.isRecycled()) + "   uri = " + op.getUri().toString());
                if (bitmap != null && !bitmap.isRecycled() && !hasBitmapLoaded) {
                    displayBitmap(bitmap);
                    hasBitmapLoaded = true;
                }
            }

            @Override
            public void onFailure(Uri uri, Throwable throwable) {

            }

            @Override
            public void onCancelled(Uri uri) {

            }
        });
        // A file cached for the remote URL is displayed without setting hasBitmapLoaded, so a
        // local or URL file found below is displayed over it.
        if(!TextUtils.isEmpty(op.remoteUrl)){
            File remoteCache = FrescoUtils.getCachedFile(op.remoteUrl);
            if(remoteCache != null && remoteCache.exists() && !hasBitmapLoaded){
                displayFile(remoteCache);
            }
        }
        if (!TextUtils.isEmpty(op.localPath)) {
            File file = new File(op.localPath);
            if (file.exists() && !hasBitmapLoaded) {
                displayFile(file);
                hasBitmapLoaded = true;
                // Returning here skips the URL cache lookup once the local file is shown.
                return;
            }
        }
        if (!TextUtils.isEmpty(op.url)) {
            File file = FrescoUtils.getCachedFile(op.url);
            if (file != null && file.exists() && !hasBitmapLoaded) {
                displayFile(file);
                hasBitmapLoaded = true;
            }
        }
    }

    /**
     * 显示Bitmap，使用默认的缩放类型
     */
    public void displayBitmap(Bitmap bitmap) {
        // Passes scale type 3, the same default that displayFile uses.
        displayBitmapWithScaleType(bitmap, 3);
    }

    /**
     * 显示图片，按传入的缩放类型对图片进行适应
     */
    public void displayBitmapWithScaleType(Bitmap bitmap, int scaleType) {
        if (bitmap == null || bitmap.isRecycled()) return;
        try {
            // The result of Bitmap.createBitmap is the bitmap kept for the transition and handed
            // to the library; an OutOfMemoryError here leaves the previous image and sizes
            // untouched.
            Bitmap bitmapLocal = Bitmap.createBitmap(bitmap);
            // Scale fits the bitmap width to the screen's short side. A short side of 1080 and a
            // width of 2160 give a minimum scale of 0.5 and a maximum of 2.5, and the same 0.5 is
            // the starting scale, centered at (0,0).
            float scale = (float) AppEnv.getScreenShortSide() / (float) bitmap.getWidth();
            imageWidth = bitmapLocal.getWidth();
            imageHeight = bitmapLocal.getHeight();
            this.bitmap = bitmapLocal;
            setMinimumScaleType(scaleType);
            setMinScale(scale);
            setMaxScale(5 * scale);
            setImage(ImageSource.bitmap(bitmapLocal), new ImageViewState(scale, new PointF(0, 0), 0));
        } catch (OutOfMemoryError ofm) {
            ofm.printStackTrace();
        }

    }

    /**
     * 显示文件，使用默认的缩放类型
     */
    public void displayFile(File file) {
        displayFileWithScaleType(file, 3);
    }

    /**
     * 显示文件，按传入的模式对图片进行缩放
     */
    public void displayFileWithScaleType(File file, int scaleType) {
        if (file == null) return;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only decode reads the pixel size without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int orientation = GalleryData.getExifOrientation(file.getAbsolutePath());

        float scale = 1;
        // If the bounds decode fails, outWidth and outHeight stay non-positive and scale remains
        // 1.
        if (options.outHeight > 0 && options.outWidth > 0) {
            // For EXIF rotation 90 or 270 the displayed width is the stored height. A 4000x3000
            // file rotated 90 with a short side of 1080 gives a scale of 1080/3000 = 0.36.
            if (orientation == 90 || orientation == 270) {
                scale = (float) AppEnv.getScreenShortSide() / (float) (options.outHeight);
            } else {
                scale = (float) AppEnv.getScreenShortSide() / (float) (options.outWidth);
            }
        }

        // Sizes are stored unrotated, so getEndViewPoint uses the stored aspect ratio even for
        // rotated photos.
        imageWidth = options.outWidth;
        imageHeight = options.outHeight;

        FriendiumLog.verbose("[BigDraweeView] [bindImage] scale:" + scale);
        setMinimumScaleType(scaleType);
        setMinScale(scale);
        setMaxScale(5 * scale);

        // A non-null result from BitmapUtils.getThumbnailPath becomes the preview source passed to
        // setImage.
        Bitmap thumbnail = BitmapUtils.getThumbnailPath(file.getAbsolutePath());
        // A sampled decode is kept only for drawing during the transition. Tiles come from the
        // file URI.
        BitmapFactory.Options drawOptions = new BitmapFactory.Options();
        drawOptions.inSampleSize = 1;
        // The sample size doubles while both halved dimensions still reach the short side. A
        // 4000x3000 file with a short side of 1080 stops at 2 and decodes to 2000x1500.
        while (options.outWidth / (drawOptions.inSampleSize * 2) >= AppEnv.getScreenShortSide()
                && options.outHeight / (drawOptions.inSampleSize * 2) >= AppEnv.getScreenShortSide()) {
            drawOptions.inSampleSize *= 2;
        }
        try {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), drawOptions);
        } catch (OutOfMemoryError ofm) {
            ofm.printStackTrace();
            bitmap = null;
        }
        ImageSource sourceImage = ImageSource.uri(Uri.fromFile(file));
        // Gives the library the full-size dimensions read by the bounds decode.
        sourceImage.dimensions(options.outWidth, options.outHeight);
        // The state carries the EXIF orientation, so the initial view is rotated to match.
        setImage(sourceImage, thumbnail != null ? ImageSource.bitmap(thumbnail) : null, new ImageViewState(scale, new PointF(0, 0), orientation));
    }

    /**
     * Both touch overrides only delegate; pan and zoom gestures come from the library.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
