/*
 * Carries the options for loading one image through Fresco and turns them into pipeline objects.
 * getUri and getRemoteUri pick the source, applyTo styles a GenericDraweeHierarchy with
 * placeholder, failure, progress and rounding settings, buildRequest makes an ImageRequest sized
 * for the target view, and buildController joins that request and an optional low-resolution one
 * into a DraweeController. The fields are public and read directly by these methods, with -1 as
 * the default for ids and sizes.
 */
package com.cyvabex.im.library.fresco.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;

public class ImageOptions {

    public int resourceId = -1; //普通图片的资源id
    public String url;
    public String localPath;
    public boolean animated = false; //是否播放gif
    public boolean circle = false;
    public int placeholderResId = -1; //占位图的资源id
    public int failureResId = -1; //加载失败的资源id
    public int loadingResId = -1; //加载中的资源id
    public String remoteUrl; //网络图片的url
    public int resizeWidth = -1;
    public int resizeHeight = -1;
    public int cornerRadius = -1; //圆角
    public Drawable placeholder;
    public ScalingUtils.ScaleType actualScaleType = ScalingUtils.ScaleType.CENTER_CROP;
    public ScalingUtils.ScaleType placeholderScaleType = ScalingUtils.ScaleType.CENTER_CROP;
    public int maxRetries = 3;

    public Uri getUri() {

        if (!TextUtils.isEmpty(url)) {
            return Uri.parse(url);
        }

        if (!TextUtils.isEmpty(localPath)) {
            return Uri.parse("file://" + localPath);
        }

        // Ids must be positive here, so 0 and -1 both count as unset.
        if (resourceId > 0) {
            return Uri.parse("res:///" + resourceId);
        }

        if (placeholderResId > 0) {
            return Uri.parse("res:///" + placeholderResId);
        }

        if (failureResId > 0) {
            return Uri.parse("res:///" + failureResId);
        }

        return null;

    }

    /**
     * Reads only remoteUrl, apart from url; returns null when it is null or empty.
     */
    public Uri getRemoteUri() {

        if (!TextUtils.isEmpty(remoteUrl)) {
            return Uri.parse(remoteUrl);
        }

        return null;

    }

    public void applyTo(GenericDraweeHierarchy hierarchy) {
        if (hierarchy == null) {
            return;
        }
        if (loadingResId > 0) {
            hierarchy.setProgressBarImage(AppEnv.getAppContext().getResources().getDrawable(loadingResId));
        }

        // The failure image falls back to the placeholder resource and is cleared when neither id
        // is set, so a reused hierarchy loses an earlier failure image.
        if (failureResId != -1) {
            hierarchy.setFailureImage(AppEnv.getAppContext().getResources().getDrawable(failureResId), placeholderScaleType);
        } else if (placeholderResId != -1) {
            hierarchy.setFailureImage(AppEnv.getAppContext().getResources().getDrawable(placeholderResId), placeholderScaleType);
        } else {
            hierarchy.setFailureImage(null);
        }

        if (placeholderResId != -1) {
            hierarchy.setPlaceholderImage(AppEnv.getAppContext().getResources().getDrawable(placeholderResId), placeholderScaleType);
        } else {
            hierarchy.setPlaceholderImage((Drawable) null);
        }

        hierarchy.setActualImageScaleType(actualScaleType);

        // Set after the resource placeholder, so this drawable wins when both are given.
        if (placeholder != null) {
            hierarchy.setPlaceholderImage(placeholder);
        }


        if (circle) {
            hierarchy.setRoundingParams(RoundingParams.asCircle());
        }

        // Applied after the circle setting, so circle true with cornerRadius 8 gives 8px corners
        // rather than a circle; when neither is set the hierarchy keeps its earlier rounding.
        if (cornerRadius > 0) {
            hierarchy.setRoundingParams(RoundingParams.fromCornersRadius(cornerRadius));
        }

    }

    public ImageRequest buildRequest(Uri uri, MLDraweeView imageView) {
        int w, h;
        // ImageView.getMaxWidth and getMaxHeight exist only from API 16, so older devices use the
        // laid-out size instead, which is 0 before layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            w = imageView.getWidth();
            h = imageView.getHeight();
        }
        else {
            w = imageView.getMaxWidth();
            h = imageView.getMaxHeight();
        }

        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
        // An explicit resize is used only when both sides are positive; otherwise the view size is
        // tried, and with no positive pair no resize is set.
        if (resizeWidth > 0 && resizeHeight > 0) {
            ResizeOptions resizeOptions = new ResizeOptions(resizeWidth, resizeHeight);
            requestBuilder.setResizeOptions(resizeOptions);
        } else if (w > 0 && h > 0) {
            ResizeOptions resizeOptions = new ResizeOptions(w, h);
            requestBuilder.setResizeOptions(resizeOptions);
        }

        // Static images decode a single frame in RGB_565, two bytes per pixel without alpha, so
        // 1000x1000 takes 2000000 bytes rather than 4000000 in ARGB_8888.
        if (!animated) {
            ImageDecodeOptions options = new ImageDecodeOptionsBuilder()
                    .setForceStaticImage(true)
                    .setDecodePreviewFrame(true)
                    .setBitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            requestBuilder.setImageDecodeOptions(options);
        }
        requestBuilder.setProgressiveRenderingEnabled(false);
        // Rotates the decoded image by its EXIF orientation.
        requestBuilder.setRotationOptions(RotationOptions.autoRotate());
        return requestBuilder.build();
    }

    /**
     * callerContext is passed as the old controller for Fresco to reuse; if building throws, the
     * message is logged and null returned, so callers must handle null.
     */
    public DraweeController buildController(ImageRequest imageRequest, ImageRequest headRequest, @Nullable DraweeController callerContext) {
        try {
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();

            if (headRequest != null) {
                // Fresco shows this low-resolution image first and replaces it when the main
                // request finishes.
                controllerBuilder.setLowResImageRequest(headRequest);
            }
            controllerBuilder.setImageRequest(imageRequest);
            controllerBuilder.setTapToRetryEnabled(false);
            controllerBuilder.setAutoPlayAnimations(animated);

            controllerBuilder.setOldController(callerContext);

            return controllerBuilder.build();
        } catch (Exception e) {
            FriendiumLog.error("FrescoImage getController Exception = " + e.getMessage());
            return null;
        }
    }
}
