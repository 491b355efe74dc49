/*
 * Works out the zoom limits and starting zoom for one image from the sizes in a j record, the
 * ScaleType, the rotation and a full-pixel flag. The recalculating a(...) must run before the
 * getters return real values. It swaps width and height for odd quarter turns, derives the fit,
 * max-fit and fill ratios into fields, and gets the initial scale from computeInitialScale. It
 * then picks a minimum and a medium scale for the ScaleType and stores them as the two zoom
 * levels. The getters a(), b(), c() and d() only read those fields, and e() restores the defaults
 * but leaves initialScale as it was.
 */
package com.cyvabex.im.base.views;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import me.panpf.sketch.Sketch;
import me.panpf.sketch.decode.k;
import me.panpf.sketch.zoom.j;
import me.panpf.sketch.zoom.m;

/**
 * <p>
 * 图片缩放的scale值的相关逻辑
 */
public class ImageZoomScales implements m {

    /**
     * 最小 scale 的值
     */
    private float minScale = 1.0f;

    /**
     * 中等 scale 的值
     */
    private float mediumScale = 1.75f;

    /**
     * fitScale 的值
     */
    private float fitScale;

    /**
     * 宽高缩放比例中较大的值
     */
    private float maxFitScale;

    /**
     * 填充满容器的 scale 的值
     */
    private float fillScale;

    /**
     * 默认缩放比例级别
     */
    private static final float[] DEFAULT_SCALES = {1.0f, 1.75f};

    /**
     * 预定义缩放比例级别
     */
    private float[] scaleLevels = DEFAULT_SCALES;

    /**
     * 初始 scale 的值
     */
    private float initialScale;


    /**
     * 数据更新后重新计算提供的 scale 的值
     */
    @Override
    public void a(@NonNull Context context, @NonNull j dataInfo, @Nullable ImageView.ScaleType scaleType, float rotateDegrees, boolean fullPixelBigImageMode) {
        // 旋转 90 度或 270 度时宽高颠倒
        boolean oddDegrees = rotateDegrees % 180 != 0;
        /* 图片的宽 */
        int imageWidth = oddDegrees ? dataInfo.c.b() : dataInfo.c.a();
        /* 图片的高 */
        int imageHeight = oddDegrees ? dataInfo.c.a() : dataInfo.c.b();
        /* 缩放比例级别的要求的图片的宽 */
        int scaleRequireWidth = oddDegrees ? dataInfo.b.b() : dataInfo.b.a();
        /* 缩放比例级别的要求的图片的高 */
        int scaleRequireHeight = oddDegrees ? dataInfo.b.a() : dataInfo.b.b();

        /* 宽度缩放的倍数 */
        float widthScale = (float) dataInfo.a.a() / imageWidth;
        /* 高度缩放的倍数 */
        float heightScale = (float) dataInfo.a.b() / imageHeight;
        /* 是否需要缩小 */
        boolean isNeedReduce = imageWidth > dataInfo.a.a() || imageHeight > dataInfo.a.b();

        // 当 scaleType 是 CENTER_INSIDE 时，需要缩小图片时其作用如同 FIT_CENTER，否则其作用如同 CENTER
        if (scaleType == ImageView.ScaleType.MATRIX) {
            // The reassignment changes only the local parameter, so MATRIX is sized exactly like
            // FIT_CENTER.
            scaleType = ImageView.ScaleType.FIT_CENTER;
        } else if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            // Example: with dataInfo.a at 1080x1920, a 400x300 image fits and becomes CENTER,
            // while a 2000x1000 image is too wide and becomes FIT_CENTER.
            scaleType = isNeedReduce ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER;
        }

        /* 在 FIT_CENTER 显示图片时的 scale 的值也是最少能缩小到的 scale 的值 */
        fitScale = Math.min(widthScale, heightScale);
        /* 宽高缩放比例中较大的值 */
        maxFitScale = Math.max(widthScale, heightScale);
        /* FILL 状态宽缩放比例 */
        float widthZoomInScale = scaleRequireWidth / (float) imageWidth;
        /* FILL 状态缩放比例 */
        float heightZoomInScale = scaleRequireHeight / (float) imageHeight;
        /* 填充满容器的 scale 的值 */
        fillScale = Math.max(widthZoomInScale, heightZoomInScale);

        /* 计算默认初始 scale 的值 */
        initialScale = computeInitialScale(context, dataInfo, scaleType, rotateDegrees, fullPixelBigImageMode);

        // The a and b checks of this helper on the scale-required size decide the two full-pixel
        // branches below.
        k imageDecodeUtils = Sketch.a(context).a().o();

        // The first matching check wins. Both full-pixel branches set the same limits here and
        // differ only in the initial scale, which is width-based for the first and height-based
        // for the second.
        if (fullPixelBigImageMode && imageDecodeUtils.a(scaleRequireWidth, scaleRequireHeight)) {
            minScale = fitScale;
            mediumScale = Math.max(fillScale, maxFitScale);
        } else if (fullPixelBigImageMode && imageDecodeUtils.b(scaleRequireWidth, scaleRequireHeight)) {
            minScale = fitScale;
            mediumScale = Math.max(fillScale, maxFitScale);
        } else if (scaleType == ImageView.ScaleType.CENTER) {
            // CENTER starts from the image's own size, even when that is larger than the fit
            // scale.
            minScale = 1.0f;
            mediumScale = Math.max(fillScale, maxFitScale);
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            // Example: widthScale 0.5 and heightScale 0.8 give a minimum of 0.8, so the image
            // never zooms out past covering both sides, and a medium of at least 1.2.
            minScale = maxFitScale;
            mediumScale = Math.max(fillScale, maxFitScale * 1.5f);
        } else if (scaleType == ImageView.ScaleType.FIT_START || scaleType == ImageView.ScaleType.FIT_CENTER || scaleType == ImageView.ScaleType.FIT_END) {
            // 最小显示尺寸为能完整显示图片的scale的值
            minScale = fitScale;
            // 填充比例不超过较大缩放比例的1.2倍时，对齐到较大缩放比例
            if (fillScale > maxFitScale && fillScale <= maxFitScale * 1.2f) {
                // Example: fitScale 1.5, maxFitScale 2.0 and fillScale 2.3 (not above 2.4) snap
                // the medium to 2.0. The 1.5x floor then lifts it to 2.25. A fillScale of 2.5
                // would be kept as is.
                mediumScale = maxFitScale;
            } else {
                mediumScale = Math.max(fillScale, maxFitScale);
            }
            // 中等尺寸至少为最小尺寸的1.5倍
            mediumScale = Math.max(mediumScale, minScale * 1.5f);
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            // Both limits are equal here, so the equality step below doubles the medium.
            minScale = fitScale;
            mediumScale = fitScale;
        } else {
            // Every ScaleType constant is handled above, so only a null scaleType reaches this
            // branch.
            mediumScale = minScale = fitScale;
        }

        // Swaps the two values without a temporary variable. Example: min 3 and medium 2 become 5
        // and 3, then min becomes 2.
        if (minScale > mediumScale) {
            minScale += mediumScale;
            mediumScale = minScale - mediumScale;
            minScale = minScale - mediumScale;
        }

        // ensure mediumScale and minScale is differ enough，重要处理逻辑
        if (minScale == mediumScale) {
            // Keeps two distinct zoom levels. Example: FIT_XY with fitScale 0.5 gives the levels
            // {0.5, 1.0}.
            mediumScale = minScale * 2;
        }

        // A new array is made on each call, so DEFAULT_SCALES is only handed out again after e().
        scaleLevels = new float[]{
                minScale,
                mediumScale
        };
    }

    /**
     * 根据提供的信息，图片尺寸、区域尺寸和 ScaleType 等计算出初始 scale 的值
     */
    private float computeInitialScale(@NonNull Context context, @NonNull j dataInfo,
                                      @NonNull ImageView.ScaleType scaleType, float rotateDegrees, boolean fullPixelBigImageMode) {
        // 旋转 90 度或 270 度时宽高颠倒
        boolean rotated = rotateDegrees % 180 != 0;
        // Repeats the caller's rotation swap and ratios on its own rather than reading the fields
        // the caller just set.
        int drawableWidth = rotated ? dataInfo.c.b() : dataInfo.c.a();
        int drawableHeight = rotated ? dataInfo.c.a() : dataInfo.c.b();
        int requireSizeByWidth = rotated ? dataInfo.b.b() : dataInfo.b.a();
        int requireSizeByHeight = rotated ? dataInfo.b.a() : dataInfo.b.b();

        // Float division by a zero image dimension gives Infinity or NaN rather than throwing.
        float widthScale = (float) dataInfo.a.a() / drawableWidth;
        float heightScale = (float) dataInfo.a.b() / drawableHeight;
        boolean isNeedReduce = drawableWidth > dataInfo.a.a() || drawableHeight > dataInfo.a.b();

        k imageDecodeUtils = Sketch.a(context).a().o();

        // 当 scaleType 是 CENTER_INSIDE 时，需要缩小图片时其作用如同 FIT_CENTER，否则其作用如同 CENTER
        if (scaleType == ImageView.ScaleType.MATRIX) {
            scaleType = ImageView.ScaleType.FIT_CENTER;
        } else if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            scaleType = isNeedReduce ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER;
        }

        // When both checks accept the size, width wins because it is tested first.
        if (fullPixelBigImageMode && imageDecodeUtils.a(requireSizeByWidth, requireSizeByHeight)) {
            return widthScale;
        } else if (fullPixelBigImageMode && imageDecodeUtils.b(requireSizeByWidth, requireSizeByHeight)) {
            return heightScale;
        } else if (scaleType == ImageView.ScaleType.CENTER) {
            /* 以原始大小作为 scale 的值 */
            return 1.0f;
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            /* 以填充满容器的 scale 的值 */
            return Math.max(widthScale, heightScale);
        } else if (scaleType == ImageView.ScaleType.FIT_START) {
            // All three FIT types start at the same whole-image scale that the caller uses as the
            // minimum.
            return Math.min(widthScale, heightScale);
        } else if (scaleType == ImageView.ScaleType.FIT_END) {
            return Math.min(widthScale, heightScale);
        } else if (scaleType == ImageView.ScaleType.FIT_CENTER) {
            return Math.min(widthScale, heightScale);
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            // FIT_XY starts at 1.0 even though its minimum and medium are based on fitScale.
            return 1.0f;
        }

        // Only a null scaleType gets here, since every enum constant is matched above.
        return 1.0f;
    }

    /**
     * 返回图片的最小 scale 的值
     */
    @Override
    public float a() {
        // This is 1.0 until the first recalculation.
        return minScale;
    }

    /**
     * 返回最大 scale 的值，不小于5
     */
    @Override
    public float b() {
        // Example: a maxFitScale of 8 allows zooming to 8, and 2 allows zooming to 5. Before any
        // recalculation the field is 0, so the result is 5.
        return Math.max(5.0f, maxFitScale);
    }

    /**
     * 返回图片初始 scale 的值
     */
    @Override
    public float c() {
        // This is 0 from the field default until the first recalculation, and e() does not reset
        // it.
        return initialScale;
    }

    /**
     * 返回预定义缩放比例级别
     */
    @Override
    public float[] d() {
        // Returns the stored array itself, so a caller that writes into it changes the levels
        // here.
        return scaleLevels;
    }

    /**
     * 重置为默认值
     */
    @Override
    public void e() {
        // The ratios go back to 1.0 and the levels to {1.0, 1.75}, the same as a fresh instance
        // except for maxFitScale, which starts at 0.
        fillScale = 1.0f;
        maxFitScale = 1.0f;
        fitScale = 1.0f;

        minScale = 1.0f;
        mediumScale = 1.75f;
        scaleLevels = DEFAULT_SCALES;
    }
}
