/*
 * Shows a Camera preview on this SurfaceView, which registers itself as its holder's callback. The
 * preview starts when the surface is created, restarts when the surface changes, and setCamera
 * swaps the camera and starts it on the current holder. setAspectRatio works out a size that
 * matches the screen on one side, and onMeasure reports that size. surfaceDestroyed does nothing,
 * so the caller has to stop and release the camera.
 */
package com.cyvabex.im.base.views

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.Camera
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.cyvabex.im.main.app.AppEnv

@SuppressLint("ViewConstructor")
class CameraPreview(context: Context, mCamera: Camera) : SurfaceView(context), SurfaceHolder.Callback {
    val TAG = "[CameraPreview]"
    /**
     * -1 means no size has been chosen yet. onMeasure uses the default measuring until
     * setAspectRatio sets both values.
     */
    private var  previewWidth = -1;
    private var  previewHeight = -1;
    private val surfaceHolder: SurfaceHolder
    private var camera: Camera = mCamera;
    init {
        surfaceHolder = holder
        holder.addCallback(this)
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
    }
    fun setCamera(camera:Camera){
        this.camera = camera;
        try {
            this.camera.setPreviewDisplay(holder)
            this.camera.startPreview()
        } catch (e: Exception) {
            Log.d(TAG, "Error setting camera preview: " + e.message)
        }
    }
    override fun surfaceCreated(holder:SurfaceHolder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            camera.setPreviewDisplay(holder)
            camera.startPreview()
        } catch (e: Exception) {
            Log.d(TAG, "Error setting camera preview: " + e.message)
        }
    }

    fun setAspectRatio(width:Int,height:Int):CameraPreview {
        // 实际情况的比例要与屏幕的比例一致；要么宽跟屏幕一样、要么高跟屏幕一样。
        val previewScaleRatio = width.toFloat()/height
        // If the preview is wider for its height than the screen, the height takes the screen's
        // long side and the width follows from the ratio; otherwise the width takes the short
        // side. Example: preview 1920x1080 (ratio 1.778) on a 1080x2340 screen (0.4615) gives
        // 4160x2340. Preview 480x1280 (0.375) gives 1080x2880.
        if(previewScaleRatio>(AppEnv.getScreenShortSide().toFloat()/AppEnv.getScreenLongSide())){
            // 如果实际尺寸比例大于屏幕，则高跟屏幕一样，宽通过比例计算；
            previewWidth =(AppEnv.getScreenLongSide()*previewScaleRatio).toInt();
            previewHeight = AppEnv.getScreenLongSide();
        }else{
            // 如果实际尺寸比例小于屏幕，则宽跟屏幕一样，高通过比例计算；
            previewWidth = AppEnv.getScreenShortSide();
            previewHeight =(AppEnv.getScreenShortSide()/previewScaleRatio).toInt();
        }
        // requestLayout makes onMeasure run again with the new size.
        this.holder.setFixedSize(previewWidth,previewHeight);
        this.requestLayout();
        // Returns this, so calls can be chained.
        return  this
    }
    /**
     * 重载onMeasure方法，设置surfaceView的尺寸。
     */
    override fun onMeasure(widthMeasureSpec:Int, heightMeasureSpec:Int) {
        if(previewWidth!=-1&&previewHeight!=-1){
            setMeasuredDimension(previewWidth,previewHeight)
        }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }

    }
    override fun surfaceChanged(holder:SurfaceHolder, format:Int, w:Int, h:Int) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        // 如果surface没有准备好
        if (surfaceHolder.surface == null) {
            return
        }

        // 更改前停止预览
        try {
            // Errors are ignored, for example when no preview is running yet.
            camera.stopPreview()
        } catch (_: Exception) {

        }

        // 设置预览，
        try {
            camera.setPreviewDisplay(surfaceHolder)
            camera.startPreview()
        } catch (e: Exception) {
            Log.d(TAG, "Error starting camera preview: " + e.message)
        }

    }
    /**
     * Nothing is released here.
     */
    override fun surfaceDestroyed(holder:SurfaceHolder) {

    }
}
