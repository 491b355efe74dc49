/*
 * Describes a crop frame by its size and top-left point.
 */
package com.cyvabex.im.camera;

import android.graphics.PointF;

//图片裁剪框接口
public interface CropFrameInfo {
    float getFrameWidth();
    float getFrameHeight();
    PointF getFramePosition(); //剪切框起点坐标
}
