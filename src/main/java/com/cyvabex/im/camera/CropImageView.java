/*
 * Shows a decoded image that the user can drag with one finger and pinch-zoom with two, and cuts
 * out the part under a crop frame from the rendered view. loadImageAsync decodes the file after
 * layout. fitFrame must then run once a drawable exists, because it sets clipRect and imageBounds,
 * which the bounded pan and zoom and the fit-mode crop read. onTouchEvent stores the matrix at
 * each gesture start in savedMatrix and rebuilds imageMatrix from it on every move, limiting it to
 * the frame after setLimit(true). getCroppedBitmap reads the drawing cache, so its result has
 * screen resolution, not the file's.
 */
package com.cyvabex.im.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.util.BitmapUtils;

public class CropImageView extends AppCompatImageView {

    /**
     * Set in onSizeChanged; used as the decode target size and to clamp the crop rectangle to the
     * view.
     */
    private float viewWidth, viewHeight;//最外层View的宽、高
    /**
     * Crop frame in view coordinates, set by fitFrame; the limits compare the image's mapped edges
     * against it.
     */
    private RectF clipRect;
    /**
     * The drawable's own size as a rect at the origin; mapping it through a matrix gives where the
     * image sits on screen.
     */
    private RectF imageBounds;
    private PointF lastTouch = new PointF();
    private Matrix imageMatrix = new Matrix();
    /**
     * Matrix captured at gesture start; each move applies its total delta or scale to this copy,
     * not to the previous move's result.
     */
    private Matrix savedMatrix = new Matrix();
    /**
     * 0 means idle, 1 a one-finger drag and 2 a pinch.
     */
    private int mode = 0;
    private float oldDistance = 0f;
    private PointF midPoint;

    /**
     * true makes fitFrame cover the frame with the image and false fits the image inside it; it
     * also picks how getCroppedBitmap sizes the cut.
     */
    private boolean fillMode = true; //填充/自适应
    private boolean limitEnabled = false; //是否启用限制边界效果

    public CropImageView(Context context) {
        super(context);
        init(context);
    }

    public CropImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CropImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

    }

    public void setFill(boolean fill) {
        this.fillMode = fill;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
    }

    public void setLimit(boolean enable) {
        this.limitEnabled = enable;
    }

    /**
     * Applies the drag to savedMatrix, maps imageBounds to find where the image edges would land,
     * and shortens the delta for an edge that would leave the frame. Example: dx 25 puts the left
     * edge at 40 with the frame left at 30, so dXX = 25 - 10 = 15 and the edge stops on the frame.
     */
    private Matrix translateWithLimit(float dx, float dy) {
        Matrix result = new Matrix();
        result.set(savedMatrix);
        result.postTranslate(dx, dy);//先正常处理
        if (imageBounds == null) {
            return result;
        }
        float[] values = new float[9];
        result.getValues(values);
        float curScaleX = values[Matrix.MSCALE_X];
        float curTransX = values[Matrix.MTRANS_X];
        float curScaleY = values[Matrix.MSCALE_Y];
        float curTransY = values[Matrix.MTRANS_Y];

        // The matrices here are built only from translation, scaling and setRectToRect, so scale
        // and translation alone map the bounds exactly.
        float curLeft = imageBounds.left * curScaleX + curTransX * 1;
        float curTop = imageBounds.top * curScaleY + curTransY * 1;
        float curRight = imageBounds.right * curScaleX + curTransX * 1;
        float curBottom = imageBounds.bottom * curScaleY + curTransY * 1;

        float dXX = dx;
        float dYY = dy;
        //如果滑到了 超出有效区域，就做截取
        if (curLeft > clipRect.left) {
            dXX = dXX - Math.abs(curLeft - clipRect.left);
        }

        if (curTop > clipRect.top) {
            dYY = dYY - Math.abs(curTop - clipRect.top);
        }

        // The right and bottom checks start again from the original dx or dy and add the gap,
        // pulling the image back until its far edge meets the frame.
        if (curRight < clipRect.right) {
            dXX = dx + Math.abs(clipRect.right - curRight);
        }

        if (curBottom < clipRect.bottom) {
            dYY = dy + Math.abs(clipRect.bottom - curBottom);
        }

        Matrix result2 = new Matrix();
        result2.set(savedMatrix);
        result2.postTranslate(dXX, dYY);
        return result2;
    }

    /**
     * 缩放时限制图片不离开裁剪框
     *
     * @param scale 放缩大小
     */
    private Matrix scaleWithLimit(float scale) {
        Matrix result = new Matrix();
        result.set(savedMatrix);
        result.postScale(scale, scale, midPoint.x, midPoint.y);//先正常处理
        float[] values = new float[9];
        result.getValues(values);
        float curScaleX = values[Matrix.MSCALE_X];
        float curTransX = values[Matrix.MTRANS_X];
        float curScaleY = values[Matrix.MSCALE_Y];
        float curTransY = values[Matrix.MTRANS_Y];

        // -1 marks that no edge has produced a limit yet; when several edges cross, the largest
        // corrected scale is kept.
        float resultScale = -1F;
        float curScale = scale;

        // When an edge would cross into the frame, the scale is recomputed so that edge lands on
        // the frame: the distance from pinch centre to frame edge, times scale, over the distance
        // from centre to the scaled edge. Example: centre x 200, frame left 50, and scale 0.5
        // putting the image left at 80 give 150 × 0.5 / 120 = 0.625, which puts the edge at 50.
        boolean needLimit = false;
        float curLeft = imageBounds.left * curScaleX + curTransX * 1;
        float curTop = imageBounds.top * curScaleY + curTransY * 1;
        float curRight = imageBounds.right * curScaleX + curTransX * 1;
        float curBottom = imageBounds.bottom * curScaleY + curTransY * 1;

        if (curLeft > clipRect.left) {
            needLimit = true;
            float newWidth = Math.abs(midPoint.x - clipRect.left) * scale;
            float newScale = newWidth / Math.abs(midPoint.x - curLeft);
            if (newScale > 0 && newScale <= resultScale) {

            } else {
                resultScale = newScale;
            }
        }
        if (curTop > clipRect.top) {
            needLimit = true;
            float newHeight = Math.abs(midPoint.y - clipRect.top) * scale;
            float newScale = newHeight / Math.abs(midPoint.y - curTop);
            if (newScale > 0 && newScale <= resultScale) {

            } else {
                resultScale = newScale;
            }
        }
        if (curRight < clipRect.right) {
            needLimit = true;
            float newWidth = Math.abs(midPoint.x - clipRect.right) * scale;
            float newScale = newWidth / Math.abs(midPoint.x - curRight);
            if (resultScale > 0 && newScale <= resultScale) {

            } else {
                resultScale = newScale;
            }
        }
        if (curBottom < clipRect.bottom) {
            needLimit = true;
            float newHeight = Math.abs(midPoint.y - clipRect.bottom) * scale;
            float newScale = newHeight / Math.abs(midPoint.y - curBottom);
            if (resultScale > 0 && newScale <= resultScale) {

            } else {
                resultScale = newScale;
            }
        }

        // If no edge crosses, the pinch ratio is used unchanged.
        if (needLimit) {
            curScale = resultScale;
        }

        Matrix result2 = new Matrix();
        result2.set(savedMatrix);
        result2.postScale(curScale, curScale, midPoint.x, midPoint.y);
        return result2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                FriendiumLog.debug("onTouchEventTest ACTION_DOWN");
                // A single finger starts a drag from the current matrix and touch point.
                mode = 1;
                savedMatrix.set(getImageMatrix());
                lastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                FriendiumLog.debug("onTouchEventTest ACTION_POINTER_DOWN");
                mode = 0;
                oldDistance = spacing(event);
                // A pinch starts only when the fingers are more than 10px apart; closer pointers
                // leave the mode idle, so the later division never uses a spacing below that.
                if (oldDistance > 10f) {
                    mode = 2;
                    midPoint = midPoint(event);
                    savedMatrix.set(getImageMatrix());
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                FriendiumLog.debug("onTouchEventTest ACTION_POINTER_UP");
                // Lifting one of two fingers ends the gesture; the remaining finger does not drag
                // again until a new ACTION_DOWN.
                mode = 0;
                break;
            case MotionEvent.ACTION_UP:
                FriendiumLog.debug("onTouchEventTest ACTION_UP");
                mode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                FriendiumLog.debug("onTouchEventTest ACTION_MOVE");

                if (mode == 1) {//平移
                    //检测边界
                    float dx = event.getX() - lastTouch.x;
                    float dy = event.getY() - lastTouch.y;

                    if (limitEnabled) {
                        imageMatrix = translateWithLimit(dx, dy);
                    } else {
                        imageMatrix.set(savedMatrix);
                        imageMatrix.postTranslate(dx, dy);
                    }


                } else if (mode == 2) {//放大缩小

                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        // The scale is relative to the spacing at pinch start: fingers going from
                        // 100px to 150px apart give 1.5 about the start midpoint.
                        float scale = newDist / oldDistance;

                        if (limitEnabled) {
                            imageMatrix = scaleWithLimit(scale);
                        } else {
                            imageMatrix.set(savedMatrix);
                            imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        }

                    }
                }
                break;
        }
        // Runs for every event, including down and up, reapplying the last computed matrix;
        // returning true keeps the rest of the gesture coming to this view.
        setImageMatrix(imageMatrix);
        return true;
    }

    private static float spacing(MotionEvent event) {
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    private static PointF midPoint(MotionEvent event) {
        float x = event.getX(1) + event.getX(0);
        float y = event.getY(1) + event.getY(0);
        return new PointF(x / 2, y / 2);
    }

    /**
     * 获取图片
     */
    public Bitmap getCroppedBitmap(CropFrameInfo info) {
        if (info == null) {
            return null;
        }
        // The crop comes from the view's rendered pixels, so the frame rectangle is used directly
        // in view coordinates.
        this.setDrawingCacheEnabled(true);
        this.buildDrawingCache();

        int x = 0, y = 0, width = 0, height = 0;

        // Fill mode assumes the image covers the frame and cuts the frame rect clamped to the
        // view: x and y are floored at 0, and width and height stop at the view's edge. Example: a
        // frame at x 20 with width 700 in a view 700 wide gives width 680.
        if (fillMode) {

            if (info.getFramePosition().x > 0) {
                x = (int) (info.getFramePosition().x);
            }

            if (info.getFramePosition().y > 0) {
                y = (int) (info.getFramePosition().y);
            }

            if (x + info.getFrameWidth() < viewWidth) {
                width = (int) info.getFrameWidth();
            } else {
                width = (int) (viewWidth - x);
            }
            if (y + info.getFrameHeight() < viewHeight) {
                height = (int) info.getFrameHeight();
            } else {
                height = (int) (viewHeight - y);
            }
        } else {
            //检测边界
            float[] values = new float[9];
            getImageMatrix().getValues(values);
            float curScaleX = values[Matrix.MSCALE_X];
            float curTransX = values[Matrix.MTRANS_X];
            float curScaleY = values[Matrix.MSCALE_Y];
            float curTransY = values[Matrix.MTRANS_Y];

            // Fit mode needs imageBounds, which exists only after fitFrame has run.
            if (imageBounds == null) {
                return null;
            }

            // These are the image's edges in view coordinates; after the frame rect is clamped as
            // in fill mode, they shrink the cut to the overlap so empty area beside a fitted image
            // is left out.
            float curLeft = imageBounds.left * curScaleX + curTransX * 1;
            float curTop = imageBounds.top * curScaleY + curTransY * 1;
            float curRight = imageBounds.right * curScaleX + curTransX * 1;
            float curBottom = imageBounds.bottom * curScaleY + curTransY * 1;

            if (info.getFramePosition().x > 0) {
                x = (int) (info.getFramePosition().x);
            }

            if (info.getFramePosition().y > 0) {
                y = (int) (info.getFramePosition().y);
            }

            if (x + info.getFrameWidth() < viewWidth) {
                width = (int) info.getFrameWidth();
            } else {
                width = (int) (viewWidth - x);
            }
            if (y + info.getFrameHeight() < viewHeight) {
                height = (int) info.getFrameHeight();
            } else {
                height = (int) (viewHeight - y);
            }

            //左边没充满
            if (curLeft < x && curRight > x + width) { //保持原来的框大小

            } else if (curLeft < x) { //起始位置为x，宽度为图片右边
                width = (int) (curRight - x);
            } else if (curRight > x + width) { //图片右边超出框，就要截取，起始为为图片左边，宽度为框右边减去图片左边
                width = (int) (x + width - curLeft);
            } else { //当前状态就是宽度比框小，直接取图片的宽度
                width = (int) (curRight - curLeft);
            }

            if (curTop < y && curBottom > y + height) {

            } else if (curTop < y) {
                height = (int) (curBottom - y);
            } else if (curBottom > y + height) {
                height = (int) (y + height - curTop);
            } else {
                height = (int) (curBottom - curTop);
            }

            // The origin moves to the image's top or left edge only after the sizes are set,
            // because those branches measure from the frame's original x and y.
            if (curTop > y) {
                y = (int) (curTop);
            }
            if (curLeft > x) {
                x = (int) (curLeft);
            }
        }

        Bitmap bitmap = this.getDrawingCache();
        try {
            // An out-of-range rect or a null cache throws here and yields null, which the activity
            // reports as a failure.
            bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
        } catch (Exception ex) {
            FriendiumLog.error("CropImageView getBitmap Exception = " + ex.getMessage());
            bitmap = null;
        }
        this.destroyDrawingCache();

        return bitmap;
    }

    /**
     * 自动贴紧裁剪框
     */
    public void fitFrame(CropFrameInfo frameInfo) {
        if (getDrawable() != null && frameInfo != null) {
            float left = frameInfo.getFramePosition().x;
            float top = frameInfo.getFramePosition().y;
            float clipWidth = frameInfo.getFrameWidth();
            float clipHeight = frameInfo.getFrameHeight();

            float bitmapWidth = getDrawable().getIntrinsicWidth();
            // The height comes from getMinimumHeight, and the same call sizes imageBounds below,
            // so the fit and the bounds use one height.
            float bitmapHeight = getDrawable().getMinimumHeight();

            // clipRect is stored before the size check, so the limits have a frame even when the
            // image reports no size.
            clipRect = new RectF(left, top, left + clipWidth, top + clipHeight);

            if (bitmapWidth == 0 && bitmapHeight == 0) {
                return;
            }

            float tempTopInFront = -1f;
            float tempTopInBack = -1f;
            float tempRealHeight = -1f;
            float tempLeftInFront = -1f;
            float tempLeftInBack = -1f;
            float tempRealWidth = -1f;

            if (bitmapWidth != 0 && bitmapHeight != 0) {
                try {
                    // Fit: the long side spans the frame and the short side is centred. Example: a
                    // 1000x2000 image in a 600x600 frame gets width 1000 × 600 / 2000 = 300 and
                    // offset (600 - 300) / 2 = 150.
                    if (!fillMode) {
                        if (bitmapHeight > bitmapWidth) { //竖向
                            tempRealWidth = bitmapWidth * clipHeight / bitmapHeight;
                            tempLeftInBack = (frameInfo.getFrameWidth() - tempRealWidth) / 2;

                            left = tempLeftInBack + left;
                            clipWidth = tempRealWidth;
                        } else { //横向
                            tempRealHeight = bitmapHeight * clipWidth / bitmapWidth;
                            tempTopInBack = (frameInfo.getFrameHeight() - tempRealHeight) / 2;

                            top = tempTopInBack + top;
                            clipHeight = tempRealHeight;
                        }
                    } else {
                        // Fill: the short side spans the frame and the long side overhangs
                        // equally. Example: 1000x2000 in 600x600 gets height 1200, with top moved
                        // up by (1200 - 600) / 2 = 300.
                        if (bitmapHeight > bitmapWidth) { //竖向
                            tempRealHeight = bitmapHeight * clipWidth / bitmapWidth;
                            tempTopInFront = (tempRealHeight - clipWidth) / 2;
                            tempTopInBack = 0f;

                            top = -1 * tempTopInFront + tempTopInBack + top;
                            clipHeight = tempRealHeight;
                        } else { //横向
                            tempRealWidth = bitmapWidth * clipHeight / bitmapHeight;
                            tempLeftInFront = (tempRealWidth - clipHeight) / 2;
                            tempLeftInBack = 0f;
                            left = -1 * tempLeftInFront + tempLeftInBack + left;
                            clipWidth = tempRealWidth;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            FriendiumLog.debug("autoFillClipFrame  left = " + left + " , top = " + top + " , w = " + clipWidth + " , h = " + clipHeight);

            RectF targetRectF = new RectF(left, top, left + clipWidth, top + clipHeight);
            // Setting imageBounds here enables the bounded pan and zoom and the fit-mode crop.
            RectF srcRectF = imageBounds = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getMinimumHeight());
            Matrix matrix = new Matrix();
            // CENTER keeps the aspect ratio; the target rect already has the image's proportions,
            // so the image fills it exactly.
            matrix.setRectToRect(srcRectF, targetRectF, Matrix.ScaleToFit.CENTER);
            setImageMatrix(matrix);
            // Stored as well, because onTouchEvent reapplies imageMatrix on every event.
            this.imageMatrix = matrix;

            invalidate();
        } else {
            FriendiumLog.debug("autoFillClipFrame  getDrawable = null");
        }
    }

    public void loadImageAsync(final String path, final int scale) {
        // Posting runs the decode later on the main thread, with whatever viewWidth and viewHeight
        // hold at that time as the target size.
        this.post(new Runnable() {
            @Override
            public void run() {
                // A null decode leaves the view without a new drawable, so the activity's polling
                // runs until it gives up.
                Bitmap bitmap = decodeSampledBitmap(path, (int) viewWidth, (int) viewHeight, scale);
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Returns 1 unless the image exceeds scale times the target in either dimension. In that case
     * it takes the smaller of the rounded height and width ratios. Example: 4000x3000 against
     * 1000x1000 gives ratios 3 and 4, so 3. If a side still exceeds 4000px, it recomputes from the
     * longer side: a 20000px-wide image at 4 is 5000 wide, so it becomes round(20000 / 4000 + 0.5)
     * = 6.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int width, int height, int scale) {
        int inSampleSize = 1;
        if (options.outHeight > height * scale || options.outWidth > width * scale) {
            final int heightRatio = Math.round((float) options.outHeight / (float) height);
            final int widthRatio = Math.round((float) options.outWidth / (float) width);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            if (inSampleSize < 1) {
                inSampleSize = 1;
            }
            if (options.outHeight / inSampleSize > 4000 || options.outWidth / inSampleSize > 4000) {
                if (options.outHeight > options.outWidth) {
                    inSampleSize = Math.round((float) options.outHeight / (float) 4000 + 0.5F);
                } else {
                    inSampleSize = Math.round((float) options.outWidth / (float) 4000 + 0.5F);
                }
            }
            if (inSampleSize < 1) {
                inSampleSize = 1;
            }
        }
        return inSampleSize;
    }

    private static Bitmap decodeSampledBitmap(String path, int width, int height, int scale) {
        // 通过inJustDecodeBounds只解析图片边沿获取宽高
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // 计算缩放比
        options.inSampleSize = calculateInSampleSize(options, width, height, scale);

        // 完整解析图片返回bitmap
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Only an EXIF rotation of 90 or 270 degrees leads to a rotated copy; any other value
        // returns the decoded bitmap unchanged.
        int degree = BitmapUtils.readExifRotation(path);
        if (degree == 90 || degree == 270) {
            Bitmap newbitmap = BitmapUtils.rotateBitmap(bitmap, degree);
            bitmap = newbitmap;
        }
        FriendiumLog.debug("rotateBitmapTest result = " + (bitmap == null ? "null" : bitmap.getHeight()));
        return bitmap;
    }
}
